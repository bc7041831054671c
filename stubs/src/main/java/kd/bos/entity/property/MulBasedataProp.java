// Stand-in for the host platform: several references to another entity; each is a row of a link
// table whose fbasedataid is the referenced object.
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
}
