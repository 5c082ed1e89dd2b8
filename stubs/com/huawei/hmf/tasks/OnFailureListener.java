// Stand-in for HMS hmf OnFailureListener: receives a Task's failure.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
