// Stand-in for the host platform: field naming helpers of the planning bills, only the members this module calls.
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class BillFieldEntityHelper {

    private BillFieldEntityHelper() {
    }

    /**
     * The name of the property as seen from its entity: "entry.field" for a field of an entry (the
     * owning entries outermost first), plain "field" for a field of the entity itself.
     */
    public static String getAbsolutePropertyName(IDataEntityProperty prop) {
        StringBuilder sb = new StringBuilder(prop.getName());
        for (DynamicObjectType type = prop.getParent(); type != null && type.getParent() != null;
             type = type.getParent()) {
            sb.insert(0, type.getName() + ".");
        }
        return sb.toString();
    }
}
