// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.get(entity).entityType;
    }
}
