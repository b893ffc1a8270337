package app.zone.control;

public class IdentifierSymbols {
}
