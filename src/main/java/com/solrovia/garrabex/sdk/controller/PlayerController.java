/*
 * Declares the operations a player backend exposes: boolean and String queries, setters, transport
 * commands, and accessors returning PlaybackState and SongInfo. Each operation works on an int
 * target. Nothing here defines what the ints mean, in what order the calls must be made, or
 * whether calls are synchronous. Implementations carry those rules.
 */
package com.solrovia.garrabex.sdk.controller;

/**
 * Most operations address a target by an int argument (source, mask or item). Argument order is
 * not uniform. Setters taking a boolean put it first and the int second, and setVolume takes the
 * volume first and the source second.
 */
public interface PlayerController {

    public boolean isSupported(int mode);

    public void setFlag(boolean status, int mode);

    public boolean isFlagSet(int set);

    /**
     * The parameter is named Set, capitalized, unlike the lowercase set in isFlagSet.
     */
    public void clearFlag(int Set);

    public void select(int source);

    public void remove(int source);

    public void setEnabled(boolean enabled, int sourceMask);

    public PlaybackState getState();

    public boolean isAvailable(int source);

    public String getName(int mask);

    public boolean isConnected(int mask);

    public boolean isPaired(int mask);

    public boolean isLinked(int mask);

    /**
     * Unlike most members here, the int comes first and the boolean second.
     */
    public boolean hasFlag(int flags, boolean value);

    public void setName(String name, int source);

    public boolean isPlaying(int source);

    public boolean isMuted(int source);

    public void setMuted(boolean muted, int source);

    public void setSelected(boolean selected, int source);

    /**
     * The only operation taking two ints as targets, given in from/to order.
     */
    public void moveTo(int from, int to);

    public void pause(int source);

    public boolean isPresent(int source);

    public boolean isValid(int item);

    public void setConnected(boolean connected, int item);

    public SongInfo getItem(int source);

    public void setPaired(boolean paired, int source);

    public String getDescription(int source);

    public void setLinked(boolean linked, int source);

    public void start(int source);

    public boolean canUse(int item);

    /**
     * The boolean parameter is named factors, not present.
     */
    public void setPresent(boolean factors, int item);

    public void stop(int source);

    public void next(int source);

    public void previous(int source);

    public String getTitle(int source);

    public boolean isShuffled(int source);

    public void toggle(int source);

    public void reset(int item);

    /**
     * Here the boolean is named source and the int is named left, so the names do not say which
     * argument is the target. setRepeat below has the same shape.
     */
    public void setShuffle(boolean source, int left);

    public void skip(int source);

    public void setRepeat(boolean source, int left);

    public void mute(int source);

    /**
     * Takes one int followed by three booleans, in write, read, delete order.
     */
    public boolean checkAccess(int source, boolean write, boolean read, boolean delete);

    public void setVisible(boolean visible, int source);

    public void hide(int source);

    public void setVolume(int volume, int source);

    public void unmute(int source);

    /**
     * The int parameter is named write and the boolean is named read.
     */
    public boolean matches(int write,  boolean read);

    public void close(int source);

    public boolean isOpen(int source);

    /**
     * The boolean is named present and the int is named supported.
     */
    public void setOpen(boolean present, int supported);

    /**
     * The only operation taking Strings besides setName: one mask, then three names.
     */
    public boolean verify(int sourceMask, String oldName, String newName, String extra);

}
