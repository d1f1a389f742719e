/*
 * Logs, once at construction, the remote component pool size taken from the given specification
 * next to the processor count, warning when the size is unknown or just one.
 */
package com.pb.spectrum.spatial.common.util;

import com.g1.dcg.component.remote.ProductResourceSpecification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialPoolSizeManager {

    private static final Logger LOG = LoggerFactory.getLogger(SpatialPoolSizeManager.class);

    public SpatialPoolSizeManager(ProductResourceSpecification provider) {

        int cores = Runtime.getRuntime().availableProcessors();
        int maxThread = 0;

        // If getMaxActive throws, maxThread stays 0, so the failure ends in the "not available"
        // warning.
        try {
            maxThread = provider.getMaxActive();
        }
        catch (Exception ex) {
            LOG.debug(ex.getMessage(), ex);
        }

        switch (maxThread) {

            case 0:
                LOG.warn("Remote Component Pool Size was not available.");
                break;

            case 1:
                LOG.warn("Remote Component Pool Size [" + maxThread + "/" + cores + "]. A small pool size [" + maxThread
                        + "] may cause poor performance. Please consider increasing the pool size in Management Console->Resources->Spatial.");
                break;

            // Every other value, negative ones included, lands here; a pool of 8 on 4 cores logs
            // "[8/4]".
            default:
                LOG.info("Remote Component Pool Size [" + maxThread + "/" + cores + "].");

        }

    }

}
