package com.pb.spectrum.spatial.common.repository;

/**
 * Represents the initialization of a repository.
 */
public interface IRepositoryInitializer {

    /**
     * Initialize a repository.
     */
    void initializeRepository();

}
