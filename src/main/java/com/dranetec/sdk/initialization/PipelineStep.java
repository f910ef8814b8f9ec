/*
 * One asynchronous unit of work that maps an input to a Bolts task of its output.
 */
package com.dranetec.sdk.initialization;

import bolts.Task;

public interface PipelineStep<Input, Output> {
    Task<Output> execute(Input input);
}
