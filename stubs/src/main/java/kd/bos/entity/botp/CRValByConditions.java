// Stand-in for the host platform: a value chosen by conditions in a field mapping, only the members this module calls.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {

    private List<CRValByCondition> items = new ArrayList<>();

    public CRValByConditions() {
    }

    /** The conditions and their values, checked in order. */
    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items == null ? new ArrayList<CRValByCondition>() : items;
    }
}
