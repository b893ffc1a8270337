package app.zone.control;

public class SingleUseValue {
}
