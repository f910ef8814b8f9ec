package com.dranetec.sdk.initialization;

import a.j;

/**
 * Input and Output are the types each step takes and yields, so steps can be chained.
 */
public interface PipelineStep<Input, Output> {
    j<Output> execute(Input input);
}
