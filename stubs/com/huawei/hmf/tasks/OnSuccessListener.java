// Stand-in for HMS hmf OnSuccessListener: receives a Task's result.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
