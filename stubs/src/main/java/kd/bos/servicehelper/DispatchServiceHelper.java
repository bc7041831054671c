// Stand-in for the host platform: calls to services of other modules; only the priority service of
// the calculation engine is here. It sorts orders by the fields of a priority definition.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        // Only this one service exists in this stub; the platform calls any service the named app
        // publishes.
        if (!"IPriorityCalculationService".equals(serviceName) || !"calPlanPriorityModel".equals(methodName)) {
            throw new KDBizException("服务不存在：" + appId + "." + serviceName + "." + methodName);
        }
        DynamicObject define = BusinessDataServiceHelper.loadSingle(params[0], "msplan_prioritydefine");
        List<Map<String, Object>> orders = new ArrayList<>((List<Map<String, Object>>) params[1]);
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (DynamicObject rule : define.getDynamicObjectCollection("entryentity")) {
            String field = rule.getString("field");
            Comparator<Map<String, Object>> byField = Comparator.comparing(
                    (Map<String, Object> o) -> (Comparable<Object>) o.get(field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing("desc".equalsIgnoreCase(rule.getString("sorttype")) ? byField.reversed() : byField);
        }
        orders.sort(order);
        return orders;
    }
}
