/*
 * Mutable holder that bundles an arbitrary parameter object with a content type and a container's
 * name, id and image URL. Each field starts null and changes only through its setter, and toString
 * prints all five values.
 */
package app.rhapsody.favorites;

/**
 * ContainerParameter class
 * Contains fields that are
 * parameters.
 */
public class ContainerParameter
{
    /**
     * Typed as Object, so a reader must know the stored type and cast it; toString renders it
     * through its own toString.
     */
    private Object mParameter;
    private ContentType mTracksProviderEnum;
    private String mContainerName;
    private String mContainerId;
    private String mContainerImageUrl;

    public Object getParameter()
    {
        return mParameter;
    }

    public ContentType getTracksProvider()
    {
        return mTracksProviderEnum;
    }

    public String getContainerName()
    {
        return mContainerName;
    }

    public String getContainerId()
    {
        return mContainerId;
    }

    public String getContainerImageUrl()
    {
        return mContainerImageUrl;
    }

    public void setParameter(Object parameter)
    {
        mParameter = parameter;
    }

    public void setTracksProvider(ContentType trackProvider)
    {
        mTracksProviderEnum = trackProvider;
    }

    public void setContainerName(String containerName)
    {
        mContainerName = containerName;
    }

    public void setContainerId(String containerId)
    {
        mContainerId = containerId;
    }

    public void setContainerImageUrl(String containerImageUrl)
    {
        mContainerImageUrl = containerImageUrl;
    }

    @Override
    public String toString() {
        // The label reads Parameter, not the class name. The three strings are wrapped in single
        // quotes and the object and enum are not, so a null container name prints as 'null'.
        return "Parameter{" +
                "mParameter=" + mParameter +
                ", mTracksProviderEnum=" + mTracksProviderEnum +
                ", mContainerName='" + mContainerName + '\'' +
                ", mContainerId='" + mContainerId + '\'' +
                ", mContainerImageUrl='" + mContainerImageUrl + '\'' +
                '}';
    }
}
