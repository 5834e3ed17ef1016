/*
 * Returns the process-wide OpenTracing tracer registered with GlobalTracer.
 */
package org.eltevia.rhsso.providers.custom.trace;

import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

public class SpanProcessor {

    public static Tracer tracer() {
        return GlobalTracer.get();
    }
}
