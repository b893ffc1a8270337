/*
 * Mutable holder that bundles a TrackProvider, a WidgetFactory and a parameter object, each null
 * until its setter runs. toString prints the provider and the parameter but not the factory.
 */
package tidal.browse;

/**
 * Holds a track provider, a widget factory and a query parameter.
 */
public class TrackParameter {
	private TrackProvider trackProvider;
	private WidgetFactory widgetFactory;
	/**
	 * Typed as Object, so any value is accepted and none is checked.
	 */
	private Object parameter;


	public TrackParameter() {

	}

	public WidgetFactory getWidgetFactory() {
		return this.widgetFactory;
	}

	public Object getParameter() {
		return this.parameter;
	}

	public TrackProvider getTrackProvider() {
		return this.trackProvider;
	}

	public void setWidgetFactory(WidgetFactory widgetFactory) {
		this.widgetFactory = widgetFactory;
	}

	public void setParameter(Object parameter) {
		this.parameter = parameter;
	}

	public void setTrackProvider(TrackProvider trackProvider) {
		this.trackProvider = trackProvider;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Parameter").append("{");
		builder.append("mTrackProvider=").append(this.trackProvider);
		builder.append(", mParameter=").append(this.parameter);
		builder.append("}");
		return builder.toString();
	}
}
