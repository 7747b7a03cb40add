// Stand-in for the platform's observation reporter: starts timing records.
package kd.bos.government.observe;

import java.util.Map;

public class ObserveReporter {

    public static ObserveRecord startRecord(String domain, String module, String metricName, Long value,
            Map<String, String> labels) {
        return new ObserveRecord(domain, module, metricName, labels);
    }
}
