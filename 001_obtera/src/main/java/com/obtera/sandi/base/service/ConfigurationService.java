/*
 * Declares handling of named configurations: listing them, checking existence, uploading a whole
 * configuration or a single file from a Path, and deleting configurations or files, with failures
 * raised as ConfigurationException.
 */
package com.obtera.sandi.base.service;

import com.obtera.sandi.base.util.ConfigurationException;

import java.nio.file.Path;
import java.util.List;

public interface ConfigurationService {

    List<String> listConfigurations() throws ConfigurationException;

    boolean hasConfiguration(String name) throws ConfigurationException;

    void uploadConfiguration(String configurationName) throws ConfigurationException;

    /**
     * This overload names the source directory explicitly; the one-argument form leaves the source
     * to the implementation.
     */
    void uploadConfiguration(String configurationName, Path configurationDir) throws ConfigurationException;

    boolean deleteConfiguration(String configurationName) throws ConfigurationException;

    void uploadConfigFile(String configurationName, Path path) throws ConfigurationException;

    void deleteConfigFile(String configurationName) throws ConfigurationException;
}
