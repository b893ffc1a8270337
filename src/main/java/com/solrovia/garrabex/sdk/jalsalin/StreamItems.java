/*
 * Holds one playable stream entry as a serializable SongInfo. It carries a content type, optional
 * item details, a stream URL, a report payload, and playlist and owner fields. Instances start
 * empty and are filled through setters. The two content id getters give fixed fallbacks when the
 * item details are absent.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.io.Serializable;

public class StreamItems extends SongInfo implements Serializable
{
    private static final long serialVersionUID = 3377001666968570172L;

    private String mContentType;
    private ItemContent mItemContent;
    private String mStreamUrl;
    private String mReportPayload;
    private String mPlaylistName;
    private String mPlaylistId;
    /**
     * Stays 0 until setOwnerId is called, because the no-argument constructor sets nothing.
     */
    private long mOwnerId;

    public StreamItems()
    {}

    @Override
    public String getContentType()
    { return (mContentType); }

    public ItemContent getItemContent()
    { return (mItemContent); }

    /**
     * Returns 0 both when the item details are null and when their id is 0, so callers cannot tell
     * those two cases apart.
     */
    public int getItemContentId()
    {
        //If we received the item details, get the id. Otherwise, return 0.
        return mItemContent != null && mItemContent.getId() != 0 ? mItemContent.getId() : 0;
    }

    public long getOwnerId()
    { return (mOwnerId); }

    public String getPlaylistId()
    { return (mPlaylistId); }

    public String getPlaylistName()
    { return (mPlaylistName); }

    public String getReportPayload() {return (mReportPayload);}

    public String getStreamUrl()
    { return (mStreamUrl); }

    /**
     * Never returns null. A missing item or a missing unique id both give an empty string, which
     * lets callers copy the value into arrays without null checks.
     */
    public String getUniqueContentId()
    {
        //If we received the item details, get the uniqueId. Otherwise, return "".
        return mItemContent != null && mItemContent.getUniqueId() != null ?
                mItemContent.getUniqueId() : "";
    }

    public void setContentType(String contentType)
    { mContentType = contentType; }

    public void setItemContent(ItemContent itemContent)
    { mItemContent = itemContent; }

    public void setOwnerId(long ownerId)
    { mOwnerId = ownerId; }

    public void setPlaylistId(String playlistId)
    { mPlaylistId = playlistId; }

    public void setPlaylistName(String playlistName)
    { mPlaylistName = playlistName; }

    public void setReportPayload(String reportPayload)
    { mReportPayload = reportPayload; }

    public void setStreamUrl(String streamUrl)
    { mStreamUrl = streamUrl; }

    @Override
    public String toString()
    {
        // Only the content type, the item details, the stream URL and the report payload are
        // printed. The playlist name, the playlist id and the owner id are left out.
        return "StreamItems{" +
                "mContentType='" + mContentType + '\'' +
                ", mItemContent=" + mItemContent +
                ", mStreamUrl='" + mStreamUrl + '\'' +
                ", mReportPayload='" + mReportPayload + '\'' +
                '}';
    }
}
