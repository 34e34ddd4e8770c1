/*
 * Returns elapsed milliseconds from the monotonic nano clock, e.g. 2_500_000_000 ns gives 2500.
 */
package io.tormera.sdk

class ClockMillisLambda : Function0<Long> {

    override fun invoke(): Long {
        return System.nanoTime() / 1000000
    }
}
