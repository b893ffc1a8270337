package brivalor;

public class StationCollection {
}
