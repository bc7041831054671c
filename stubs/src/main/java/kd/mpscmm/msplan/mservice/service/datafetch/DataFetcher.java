// Stand-in for the calculation engine: fetches the rows of a data model (msplan_datamodel), each
// source field under its column name.
package kd.mpscmm.msplan.mservice.service.datafetch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataFetcher {

    public DataSet getDataSet(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "msplan_datamodel");
        if (model == null) {
            throw new KDBizException("数据模型不存在：" + modelId);
        }
        List<String> fields = new ArrayList<>();
        for (DynamicObject mapping : model.getDynamicObjectCollection("entryentity")) {
            fields.add(mapping.getString("srcfield") + " as " + mapping.getString("destfield"));
        }
        return QueryServiceHelper.queryDataSet(DataFetcher.class.getName(), model.getString("srcentity"),
                String.join(",", fields), null, "id");
    }
}
