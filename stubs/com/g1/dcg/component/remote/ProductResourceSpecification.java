package com.g1.dcg.component.remote;

/**
 * Stand-in for the vendor's resource specification of a remote component pool.
 */
public class ProductResourceSpecification {

    private final int maxActive;

    public ProductResourceSpecification(int maxActive) {
        this.maxActive = maxActive;
    }

    /**
     * @return the largest number of components the pool keeps active at once.
     */
    public int getMaxActive() {
        return maxActive;
    }
}
