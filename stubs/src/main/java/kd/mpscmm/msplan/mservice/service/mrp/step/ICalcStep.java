// Stand-in for the calculation engine: a step of a calculation run, called with the run's environment.
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public interface ICalcStep {

    String doWork(ExecutionEnv env, int stepIdx);
}
