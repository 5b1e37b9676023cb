package velverix.core.types;

public enum LocationType {
    HOME, OFFICE, OTHER, TRANSPORT
}
