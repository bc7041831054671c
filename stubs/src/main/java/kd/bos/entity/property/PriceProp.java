// Stand-in for the host platform: a kind of entity property (see DynamicProperty).
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
