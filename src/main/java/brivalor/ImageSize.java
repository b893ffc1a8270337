package brivalor;

public enum ImageSize {
    SMALL, MEDIUM, LARGE
}
