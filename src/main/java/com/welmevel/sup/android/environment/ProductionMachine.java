package com.welmevel.sup.android.environment;

import android.content.Context;

/**
 * The server the app is pointed at by a deep link's env= and taskID= parameters.
 */
public class ProductionMachine {

    private final ProductionEnvironment environment;
    private final String taskId;

    public ProductionMachine(ProductionEnvironment environment, String taskId) {
        this.environment = environment;
        this.taskId = taskId;
    }

    /**
     * The host prefix that replaces "www" in the base URL: the environment's own ("www", "beta",
     * "rc", "alpha"), followed by "-" and the task ID for a task's test machine, e.g.
     * "beta-t1234".
     */
    public String buildProductionMachineDomain(Context context) {
        if (taskId == null || taskId.isEmpty()) {
            return environment.getHostPrefix();
        }
        return environment.getHostPrefix() + "-" + taskId;
    }
}
