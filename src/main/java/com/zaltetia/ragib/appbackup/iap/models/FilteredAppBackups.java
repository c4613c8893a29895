/*
 * Groups three lists of backups, source containers plus external and full data pack containers, as
 * one result. The lists are kept by reference, so changes the caller later makes to them are
 * visible through the getters.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import java.util.List;

public class FilteredAppBackups {
    private final List<SourceContainer> sourceContainers;
    private final List<DataPackContainer> extDataPackContainers;
    private final List<DataPackContainer> fullDataPackContainers;

    public FilteredAppBackups(List<SourceContainer> sourceContainers, List<DataPackContainer> extDataPackContainers, List<DataPackContainer> fullDataPackContainers) {
        this.sourceContainers = sourceContainers;
        this.extDataPackContainers = extDataPackContainers;
        this.fullDataPackContainers = fullDataPackContainers;
    }

    public List<SourceContainer> getSourceContainers() {
        return sourceContainers;
    }

    public List<DataPackContainer> getExtDataPackContainers() {
        return extDataPackContainers;
    }

    public List<DataPackContainer> getFullDataPackContainers() {
        return fullDataPackContainers;
    }
}
