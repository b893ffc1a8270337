package com.solrovia.garrabex.sdk.controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds one group built from a '$'-separated list of channel entries. It keeps every entry in
 * devices and the first entry of each group id in uniqueDevices, and derives setupType from the
 * role texts once, at construction.
 */
public class SpeakerLayout extends DeviceGroup {
    private List uniqueDevices = new ArrayList(); // stored list of UniqueSpeaker Devices
    private List devices = new ArrayList(); // contains all parsed channel entries
    /**
     * Value of field 13 of the entries. It stays -1 when no entry carries that field, which is
     * what hasMode() tests.
     */
    private int mode2 = -1;
    private int position = 0;
    /**
     * Only compared in equals(); no other shown method reads it.
     */
    private final boolean master;
    private SetupType setupType = SetupType.NOT_YET_SETUP;

    /**
     * Throws if an entry's field 13 is not an integer. Also throws IllegalStateException when the
     * setup is undetermined and the entry count is not 2 or 3 (see updateSetupForDeviceCount).
     */
    SpeakerLayout(String data, boolean master, String position) {
        super(DeviceGroup.GroupMode.SINGLE_DEVICE);
        this.master = master;
        this.position = Integer.parseInt(position);
        // Parsing must come first: determineSetupType reads devices and uniqueDevices and would
        // see empty lists otherwise.
        parseDevices(data);
        determineSetupType();
    }

    /**
     * Appends to devices and uniqueDevices in input order, so calling it twice would duplicate
     * entries. Empty data yields no entries, and setupType then stays NOT_YET_SETUP.
     */
    private void parseDevices(String data) {
        List groupids = new ArrayList(); // group ids already seen while parsing
        // entries are separated by '$', fields within an entry by ':'
        StringTokenizer st = new StringTokenizer(data, "$");
        while (st.hasMoreTokens()) {
            String subData = st.nextToken();
            // StringTokenizer drops empty tokens, so "a::b" gives two fields, not three. An empty
            // field shifts every later field down one position and fills the wrong slot.
            StringTokenizer subSt = new StringTokenizer(subData, ":");
            int count = 0;
            // Used when an entry has fewer than 15 fields. The other slots stay null when missing.
            String channelMode = "1";
            String groupId = null;
            String groupName = null;
            String channelId = null;
            String timestamp = null;
            String acquireId = null;
            String groupLabel = null;
            String displayName = null;
            String roleId = null;
            String speakerCode = null;
            String speakerId = null;
            String speakerRole = null;
            // count is the field position inside one entry. Positions 11, 12 and anything past 14
            // are read and discarded so the positions after them stay aligned.
            while (subSt.hasMoreTokens()) {
                switch (count) {
                    case 0:
                        channelId = subSt.nextToken();
                        break;
                    case 1:
                        groupId = subSt.nextToken();
                        break;
                    case 2:
                        groupName = subSt.nextToken();
                        break;
                    case 3:
                        acquireId = subSt.nextToken();
                        break;
                    case 4:
                        timestamp = subSt.nextToken();
                        break;
                    case 5:
                        groupLabel = subSt.nextToken();
                        break;
                    case 6:
                        displayName = subSt.nextToken();
                        break;
                    case 7:
                        roleId = subSt.nextToken();
                        break;
                    case 8:
                        speakerCode = subSt.nextToken();
                        break;
                    case 9:
                        speakerId = subSt.nextToken();
                        break;
                    case 10:
                        speakerRole = subSt.nextToken();
                        break;
                    case 13:
                        // only the first entry's value is kept
                        if (mode2 == -1) {
                            // A non-numeric value throws NumberFormatException out of the
                            // constructor. A parsed value of -1 leaves mode2 unset, so a later
                            // entry can still set it.
                            mode2 = Integer.parseInt(subSt.nextToken());
                        } else {
                            subSt.nextToken();
                        }
                        break;
                    case 14:
                        channelMode = subSt.nextToken();
                        break;
                    // Consumes the token. Without this nextToken() the loop would never advance
                    // and would not end.
                    default:
                        subSt.nextToken();
                }
                count++;
            }

            // Two fields are passed as empty strings; they do not come from the entry at all.
            ChannelInfo info = new ChannelInfo(channelId, groupId, groupName, acquireId, timestamp, groupLabel, displayName, roleId, speakerCode, speakerId, speakerRole, "", "", channelMode);
            // ArrayList.contains accepts null, so all entries lacking a group id count as one
            // group and only the first is kept.
            if (!groupids.contains(groupId)) {
                // first entry for this group
                groupids.add(groupId);
                uniqueDevices.add(info); // store only the first entry of DeviceGroup
            }
            // Every entry is kept here, including those whose group was already seen. Thus
            // devices.size() >= uniqueDevices.size().
            devices.add(info);

        }
    }

    /**
     * Fallback used only when the device is neither grouped nor linked. Example: 3 entries from 2
     * distinct group ids give SINGLE_RECEIVER_TWO_REAR_SETUP; 3 entries from 3 ids give
     * TWO_REAR_SETUP. Any count other than 2 or 3 throws.
     */
    private void updateSetupForDeviceCount() {
        switch (devices.size()) {
            case 2:
                setupType = SetupType.SINGLE_REAR_SETUP;
                break;
            case 3:
                if (devices.size() != uniqueDevices.size()) {
                    setupType = SetupType.SINGLE_RECEIVER_TWO_REAR_SETUP;
                } else {
                    setupType = SetupType.TWO_REAR_SETUP;
                }
                break;
            default:
                throw new IllegalStateException("No of Devices [" + devices.size() + "] not supported");
        }
    }

    /**
     * Sets one flag per entry, then walks a fixed chain. Two subwoofers are tested before one,
     * because hasLFE && hasLFE2 also satisfies hasLFE. Rear stereo is tested before rear
     * left/right, and surround before height, before front-only. An LFE_2 entry with no LFE entry
     * adds no subwoofer to any result. When no branch assigns, setupType stays NOT_YET_SETUP.
     */
    private void determineSetupType() {
        boolean hasLFE2 = false; // Low Frequency Effects 2
        boolean hasLFE = false; // Low Frequency Effects 1
        boolean hasRearLeftSpeaker = false;
        boolean hasRearRightSpeaker = false;
        boolean hasRearStereoSpeakers = false;
        boolean hasSoundbar = false;
        ChannelInfo soundbar = null;
        boolean hasHeightLeftSpeaker = false;
        boolean hasHeightRightSpeaker = false;
        boolean hasRearHeightLeftSpeaker = false;
        boolean hasRearHeightRightSpeaker = false;
        boolean hasRightSpeaker = false;
        boolean hasLeftSpeaker = false;
        boolean hasCenterSpeaker = false;
        boolean hasStereoSpeakers = false;
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            // Matching is by substring in this else-if order, so each entry sets only the flag of
            // the first code its role text contains. Reordering these tests can reclassify
            // entries.
            ChannelInfo m = (ChannelInfo) it.next();
            if (m.getRoleText().contains(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2.getCode())) {
                hasLFE2 = true;

            } else if (m.getRoleText().contains(SpeakerChannel.LOW_FREQUENCY_EFFECTS.getCode())) {
                hasLFE = true;

            } else if (m.getRoleText().contains(SpeakerChannel.REAR_STEREO.getCode())) {
                hasRearStereoSpeakers = true;

            } else if (m.getRoleText().contains(SpeakerChannel.REAR_LEFT_HEIGHT.getCode())) {
                hasRearHeightLeftSpeaker = true;

            } else if (m.getRoleText().contains(SpeakerChannel.REAR_RIGHT_HEIGHT.getCode())) {
                hasRearHeightRightSpeaker = true;

            } else if (m.getRoleText().contains(SpeakerChannel.REAR_LEFT.getCode())) {
                hasRearLeftSpeaker = true;

            } else if (m.getRoleText().contains(SpeakerChannel.REAR_RIGHT.getCode())) {
                hasRearRightSpeaker = true;

            } else if (m.getRoleText().contains(SpeakerChannel.SOUNDBAR_212CH.getCode()) || m.getRoleText().contains(SpeakerChannel.SOUNDBAR_21CH.getCode()) ||
                            m.getRoleText().contains(SpeakerChannel.SOUNDBAR_202CH.getCode()) || m.getRoleText().contains(SpeakerChannel.SOUNDBAR_2CH.getCode()) ||
                            m.getRoleText().contains(SpeakerChannel.SOUNDBAR_312CH.getCode()) || m.getRoleText().contains(SpeakerChannel.SOUNDBAR_31CH.getCode()) ||
                            m.getRoleText().contains(SpeakerChannel.SOUNDBAR_302CH.getCode()) || m.getRoleText().contains(SpeakerChannel.SOUNDBAR_3CH.getCode()) ||
                            m.getRoleText().contains(SpeakerChannel.SOUNDBAR_512CH.getCode()) || m.getRoleText().contains(SpeakerChannel.SOUNDBAR_51CH.getCode()) ||
                            m.getRoleText().contains(SpeakerChannel.SOUNDBAR_502CH.getCode()) || m.getRoleText().contains(SpeakerChannel.SOUNDBAR_5CH.getCode()) ||
                            m.getRoleText().contains(SpeakerChannel.SOUNDBAR_712CH.getCode()) || m.getRoleText().contains(SpeakerChannel.SOUNDBAR_71CH.getCode()) ||
                            m.getRoleText().contains(SpeakerChannel.SOUNDBAR_7CH.getCode())) {

                // If several entries match a soundbar code, the last one seen decides the soundbar
                // role used below.
                soundbar = m;
                hasSoundbar = true;

            } else if (m.getRoleText().contains(SpeakerChannel.FRONT_STEREO.getCode())) {
                hasStereoSpeakers = true;

            } else if (m.getRoleText().contains(SpeakerChannel.CENTER.getCode())) {
                hasCenterSpeaker = true;

            } else if (m.getRoleText().contains(SpeakerChannel.LEFT_HEIGHT.getCode())) {
                hasHeightLeftSpeaker = true;

            } else if (m.getRoleText().contains(SpeakerChannel.RIGHT_HEIGHT.getCode())) {
                hasHeightRightSpeaker = true;

            } else if (m.getRoleText().contains(SpeakerChannel.LEFT.getCode())) {
                hasLeftSpeaker = true;

            } else if (m.getRoleText().contains(SpeakerChannel.RIGHT.getCode())) {
                hasRightSpeaker = true;

            }
        }


        //Check For Surround Speaker:

        if (hasRearStereoSpeakers && hasLFE && hasLFE2) {
            // One rear stereo speaker
            // Two LFE Speakers
            if (hasCenterSpeaker) {
                // A center without both left and right leaves the type unset. The same holds in
                // each surround branch below.
                if (hasLeftSpeaker && hasRightSpeaker) {
                    setupType = SetupType.TWO_FRONT_SPEAKERS_CENTER_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP;
                }
            } else {
                // TV_AS_CENTER or Soundbar Speaker (1 [L/R]))
                if (hasLeftSpeaker && hasRightSpeaker) {
                    if (hasStereoSpeakers) {
                        // FrontStereo Speaker
                        setupType = SetupType.TV_AS_CENTER_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP;
                    } else {
                        // no FrontStereo Speaker
                        setupType = SetupType.TWO_FRONT_SPEAKERS_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP;
                    }
                } else if (hasSoundbar) {
                    setupType = SetupType.ONE_FRONT_SPEAKER_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP;
                } else if (hasStereoSpeakers) {
                    setupType = SetupType.TV_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP;
                }
            }

        } else if (hasRearLeftSpeaker && hasRearRightSpeaker && hasLFE && hasLFE2) {
            // Two REAR (Surround) Speaker
            // Two LFE Speakers
            if (hasCenterSpeaker) {
                if (hasLeftSpeaker && hasRightSpeaker) {
                    setupType =
                                    SetupType.TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP;
                }
            } else {
                // TV_AS_CENTER or Soundbar Speaker (1 [L/R]))
                if (hasLeftSpeaker && hasRightSpeaker) {
                    if (hasStereoSpeakers) {
                        // FrontStereo Speaker
                        setupType = SetupType.TV_AS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP;
                    } else {
                        // no FrontStereo Speaker
                        setupType = SetupType.TWO_FRONT_SPEAKERS_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP;
                    }
                } else if (hasSoundbar) {
                    setupType = SetupType.ONE_FRONT_SPEAKER_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP;
                } else if (hasStereoSpeakers) {
                    setupType = SetupType.TV_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP;
                }
            }

        } else if (hasRearStereoSpeakers && hasLFE) {
            // One rear stereo speaker
            // One LFE Speaker
            if (hasCenterSpeaker) {
                if (hasLeftSpeaker && hasRightSpeaker) {
                    setupType = SetupType.TWO_FRONT_SPEAKERS_CENTER_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP;
                }
            } else {
                // TV_AS_CENTER or Soundbar Speaker (1 [L/R]))
                if (hasLeftSpeaker && hasRightSpeaker) {
                    if (hasStereoSpeakers) {
                        // FrontStereo Speaker
                        setupType = SetupType.TV_AS_CENTER_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP;
                    } else {
                        // no FrontStereo Speaker
                        setupType = SetupType.TWO_FRONT_SPEAKERS_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP;
                    }
                } else if (hasSoundbar) {
                    setupType = SetupType.ONE_FRONT_SPEAKER_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP;
                } else if (hasStereoSpeakers) {
                    setupType = SetupType.TV_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP;
                }
            }

        } else if (hasRearLeftSpeaker && hasRearRightSpeaker && hasLFE) {
            // Two REAR (Surround) Speaker
            // One LFE Speaker
            if (hasCenterSpeaker) {
                if (hasLeftSpeaker && hasRightSpeaker) {
                    setupType = SetupType.TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP;
                }
            } else {
                // TV_AS_CENTER or Soundbar Speaker (1 [L/R]))
                if (hasLeftSpeaker && hasRightSpeaker) {
                    if (hasStereoSpeakers) {
                        // FrontStereo Speaker
                        setupType = SetupType.TV_AS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP;
                    } else {
                        // no FrontStereo Speaker
                        setupType = SetupType.TWO_FRONT_SPEAKERS_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP;
                    }
                } else if (hasSoundbar) {
                    setupType = SetupType.ONE_FRONT_SPEAKER_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP;
                } else if (hasStereoSpeakers) {
                    setupType = SetupType.TV_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP;
                }
            }

        } else if (hasRearStereoSpeakers) {
            // One rear stereo speaker
            // No LFE Speaker
            if (hasCenterSpeaker) {
                if (hasLeftSpeaker && hasRightSpeaker) {
                    setupType = SetupType.TWO_FRONT_SPEAKERS_CENTER_WITH_ONE_REAR_SPEAKER_SETUP;
                }
            } else {
                // TV_AS_CENTER or Soundbar Speaker (1 [L/R]))
                if (hasLeftSpeaker && hasRightSpeaker) {
                    if (hasStereoSpeakers) {
                        // FrontStereo Speaker
                        setupType = SetupType.TV_AS_CENTER_WITH_ONE_REAR_SPEAKER_SETUP;
                    } else {
                        // no FrontStereo Speaker
                        setupType = SetupType.TWO_FRONT_SPEAKERS_WITH_ONE_REAR_SPEAKER_SETUP;
                    }
                } else if (hasSoundbar) {
                    setupType = SetupType.ONE_FRONT_SPEAKER_WITH_ONE_REAR_SPEAKER_SETUP;
                } else if (hasStereoSpeakers) {
                    // Falls back to entry counting and may throw. The same check appears in the
                    // two-rear branch below.
                    if (isSetupUndetermined()) {
                        updateSetupForDeviceCount();
                    } else {
                        setupType = SetupType.TV_WITH_ONE_REAR_SPEAKER_SETUP;
                    }
                }
            }

        } else if (hasRearLeftSpeaker && hasRearRightSpeaker) {
            // Two REAR (Surround) Speakers
            // No LFE Speaker
            if (hasCenterSpeaker) {
                if (hasLeftSpeaker && hasRightSpeaker) {
                    setupType = SetupType.TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_REAR_SPEAKERS_SETUP;
                }
            } else {
                // TV_AS_CENTER or Soundbar Speaker (1 [L/R]))
                if (hasLeftSpeaker && hasRightSpeaker) {
                    if (hasStereoSpeakers) {
                        // FrontStereo Speaker
                        setupType = SetupType.TV_AS_CENTER_WITH_TWO_REAR_SPEAKERS_SETUP;
                    } else {
                        // no FrontStereo Speaker
                        setupType = SetupType.TWO_FRONT_SPEAKERS_WITH_TWO_REAR_SPEAKERS_SETUP;
                    }
                } else if (hasSoundbar) {
                    // soundbar is non-null here because hasSoundbar is only set together with it.
                    if (soundbar.getSpeakerChannel() == SpeakerChannel.SOUNDBAR_312CH) {
                        setupType =
                                        SetupType.THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_SPEAKERS_SETUP;
                    } else {
                        setupType = SetupType.ONE_FRONT_SPEAKER_WITH_TWO_REAR_SPEAKERS_SETUP;
                    }

                } else if (hasStereoSpeakers) {
                    if (isSetupUndetermined()) {
                        updateSetupForDeviceCount();
                    } else {
                        setupType = SetupType.TV_WITH_TWO_REAR_SPEAKERS_SETUP;
                    }
                }
            }

        } else if (hasLFE && hasLFE2) {
            // Two LFE Speakers
            // No REAR (Surround) Speakers
            if (hasCenterSpeaker) {
                // All four height speakers are tested before the front pair alone, so a full
                // height set is not reported as front-height only.
                if (hasHeightLeftSpeaker && hasHeightRightSpeaker && hasRearHeightLeftSpeaker &&
                                hasRearHeightRightSpeaker) {
                    setupType =
                                    SetupType.TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP;
                } else {
                    if (hasHeightLeftSpeaker && hasHeightRightSpeaker) {
                        setupType = SetupType.TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_SUBWOOFERS_SETUP;
                    } else {
                        if (hasLeftSpeaker && hasRightSpeaker) {
                            setupType = SetupType.TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_SUBWOOFERS_SETUP;
                        }
                    }
                }
            } else {
                if (hasHeightLeftSpeaker && hasHeightRightSpeaker && hasRearHeightLeftSpeaker &&
                                hasRearHeightRightSpeaker) {
                    if (hasStereoSpeakers) {
                        setupType =
                                        SetupType.TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP;
                    } else {
                        setupType =
                                        SetupType.TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP;
                    }
                } else {
                    if (hasHeightLeftSpeaker && hasHeightRightSpeaker) {
                        if (hasStereoSpeakers) {
                            setupType =
                                            SetupType.TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP;
                        } else {
                            setupType = SetupType.TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP;
                        }
                    } else {
                        if (hasLeftSpeaker && hasRightSpeaker) {
                            if (hasStereoSpeakers) {
                                setupType = SetupType.TV_AS_CENTER_WITH_TWO_SUBWOOFERS_SETUP;
                            } else {
                                setupType = SetupType.TWO_FRONT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP;
                            }
                        } else if (hasSoundbar) {
                            // This is the default for a soundbar. It is replaced only for a 3.1.2
                            // soundbar with both rear heights, or a 5.1.2 soundbar without them.
                            // The same pattern is used in the one-subwoofer branch.
                            setupType = SetupType.ONE_FRONT_SPEAKER_WITH_TWO_SUBWOOFERS_SETUP;
                            SpeakerChannel role = soundbar.getSpeakerChannel();
                            if (hasRearHeightLeftSpeaker && hasRearHeightRightSpeaker) {
                                if (role == SpeakerChannel.SOUNDBAR_312CH) {
                                    setupType =
                                                    SetupType.THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP;
                                }
                            } else {
                                if (role == SpeakerChannel.SOUNDBAR_512CH) {
                                    setupType =
                                                    SetupType.FIVE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_SUBWOOFERS_SETUP;
                                }
                            }
                        } else if (hasStereoSpeakers) {
                            setupType = SetupType.TV_WITH_TWO_SUBWOOFERS_SETUP;
                        }
                    }
                }
            }

        } else if (hasLFE) {
            // One LFE Speaker
            // No REAR (Surround) Speakers
            if (hasCenterSpeaker) {
                if (hasHeightLeftSpeaker && hasHeightRightSpeaker && hasRearHeightLeftSpeaker &&
                                hasRearHeightRightSpeaker) {
                    setupType =
                                    SetupType.TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP;
                } else {
                    if (hasHeightLeftSpeaker && hasHeightRightSpeaker) {
                        setupType = SetupType.TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_SUBWOOFER_SETUP;
                    } else {
                        if (hasLeftSpeaker && hasRightSpeaker) {
                            setupType = SetupType.TWO_FRONT_SPEAKERS_CENTER_WITH_SUBWOOFER_SETUP;
                        }
                    }
                }
            } else {
                if (hasHeightLeftSpeaker && hasHeightRightSpeaker && hasRearHeightLeftSpeaker &&
                                hasRearHeightRightSpeaker) {
                    if (hasStereoSpeakers) {
                        setupType =
                                        SetupType.TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP;
                    } else {
                        setupType =
                                        SetupType.TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP;
                    }
                } else {
                    if (hasHeightLeftSpeaker && hasHeightRightSpeaker) {
                        if (hasStereoSpeakers) {
                            setupType = SetupType.TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_SUBWOOFER_SETUP;
                        } else {
                            setupType = SetupType.TWO_FRONT_HEIGHT_SPEAKERS_WITH_SUBWOOFER_SETUP;
                        }
                    } else {
                        if (hasLeftSpeaker && hasRightSpeaker) {
                            if (hasStereoSpeakers) {
                                setupType = SetupType.TV_AS_CENTER_WITH_SUBWOOFER_SETUP;
                            } else {
                                setupType = SetupType.TWO_FRONT_SPEAKERS_WITH_SUBWOOFER_SETUP;
                            }
                        } else if (hasSoundbar) {
                            setupType = SetupType.ONE_FRONT_SPEAKER_WITH_SUBWOOFER_SETUP;
                            SpeakerChannel role = soundbar.getSpeakerChannel();
                            if (hasRearHeightLeftSpeaker && hasRearHeightRightSpeaker) {
                                if (role == SpeakerChannel.SOUNDBAR_312CH) {
                                    setupType =
                                                    SetupType.THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP;
                                }
                            } else {
                                if (role == SpeakerChannel.SOUNDBAR_512CH) {
                                    setupType = SetupType.FIVE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_SUBWOOFER_SETUP;
                                }
                            }
                        } else if (hasStereoSpeakers) {
                            setupType = SetupType.TV_WITH_SUBWOOFER_SETUP;
                        }
                    }
                }
            }

        } else if (hasHeightLeftSpeaker && hasHeightRightSpeaker) {
            // Two front height speakers, no LFE speaker
            if (hasRearHeightLeftSpeaker && hasRearHeightRightSpeaker && hasCenterSpeaker) {
                setupType = SetupType.TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP;
            } else {
                if (hasCenterSpeaker) {
                    setupType = SetupType.TWO_FRONT_HEIGHT_SPEAKERS_CENTER_SETUP;
                } else {
                    if (hasRearHeightLeftSpeaker && hasRearHeightRightSpeaker) {
                        if (hasStereoSpeakers) {
                            setupType = SetupType.TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP;
                        } else {
                            setupType = SetupType.TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP;
                        }
                    } else {
                        if (hasStereoSpeakers) {
                            setupType = SetupType.TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_SETUP;
                        } else {
                            setupType = SetupType.TWO_FRONT_HEIGHT_SPEAKERS_SETUP;
                        }
                    }
                }
            }
        } else if (hasRearHeightLeftSpeaker && hasRearHeightRightSpeaker && (soundbar != null)) {
            // soundbar != null is equivalent to hasSoundbar. Any soundbar role other than 3.1.2
            // leaves the type unset.
            SpeakerChannel channelRole = soundbar.getSpeakerChannel();
            if (channelRole == SpeakerChannel.SOUNDBAR_312CH) {
                setupType = SetupType.THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP;
            }
        } else if (hasLeftSpeaker && hasRightSpeaker) {
            if (hasCenterSpeaker) {
                setupType = SetupType.TWO_FRONT_SPEAKERS_CENTER_SETUP;
            } else if (hasStereoSpeakers) {
                setupType = SetupType.TV_AS_CENTER_SETUP;
            } else {
                setupType = SetupType.TWO_FRONT_SPEAKERS_SETUP;
            }
        } else if (hasSoundbar) {

            SpeakerChannel channelRole = soundbar.getSpeakerChannel();
            if (channelRole == SpeakerChannel.SOUNDBAR_312CH) {
                setupType = SetupType.THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_SETUP;
            } else if (channelRole == SpeakerChannel.SOUNDBAR_512CH) {
                setupType = SetupType.FIVE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_SETUP;
            } else {
                setupType = SetupType.ONE_FRONT_SPEAKER_SETUP;
            }
        }

        // Applied after the whole chain, so getSetupType() never returns
        // TV_WITH_TWO_REAR_SPEAKERS_SETUP.
        if (setupType == SetupType.TV_WITH_TWO_REAR_SPEAKERS_SETUP) {
            setupType = SetupType.TWO_REAR_SETUP;
        }
    }

    /**
     * Exact match on role text, unlike the substring match in determineSetupType. Returns null
     * when nothing matches; a null searchFor throws.
     */
    String findNameByIdentifier(String searchFor) {
        // Attention: returns first matching entry
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            ChannelInfo info = (ChannelInfo) it.next();
            if (searchFor.equals(info.getRoleText())) {
                return info.getName();
            }
        }
        return null;
    }

    /**
     * @return list of {@link ChannelRole ChannelRoles} (uniqueDevices)
     */
    public List getSpeakerTypes() {
        // This local shadows the field of the same name. The result has one role per distinct
        // group id, in input order.
        List uniqueDevices = getUniqueDevices();
        List speakerTypes = new ArrayList();
        Iterator it = uniqueDevices.iterator();
        ChannelInfo d;
        while (it.hasNext()) {
            d = (ChannelInfo) it.next();
            speakerTypes.add(d.getSpeakerChannel());
        }
        return speakerTypes;
    }


    /**
     * Entries whose index is 0, in input order. This can be several entries, even from the same
     * group.
     */
    public List getMainDevices() {
        List list = new ArrayList();
        Iterator it = getDevices().iterator();
        ChannelInfo n;
        while (it.hasNext()) {
            n = (ChannelInfo) it.next();
            if (n.getIndex() == 0) {
                list.add(n);
            }
        }
        return list;
    }

    public SetupType getSetupType() {
        return setupType;
    }


    /**
     * Same filter as getMainDevices(), counted without building a list.
     */
    public int countMainDevices() {
        int count = 0;
        Iterator it = getDevices().iterator();
        ChannelInfo n;
        while (it.hasNext()) {
            n = (ChannelInfo) it.next();
            if (n.getIndex() == 0) {
                count++;
            }
        }
        return count;
    }


    /**
     * Returns the internal list, not a copy. Changes by callers show up in later lookups, but
     * setupType is not recomputed.
     */
    public List<ChannelInfo> getDevices() {
        return this.devices;
    }

    public int getPosition() {
        return position;
    }



    /**
     * @return all GroupIds of subWoofer
     */
    public List getLowFrequencyIds() {
        // The result is empty while the setup is NOT_YET_SETUP, or when there is neither a mode
        // nor grouping. Entries of other roles are never added.
        List ids = new ArrayList();
        for (ChannelInfo device : getDevices()) {
            // This test does not depend on the entry, so it passes for all entries or for none.
            if (getSetupType() != SetupType.NOT_YET_SETUP && (hasMode() || isGrouped())) {
                SpeakerChannel subTypeSpeaker = device.getSpeakerChannel();
                switch (subTypeSpeaker) {
                    case LOW_FREQUENCY_EFFECTS:
                        if (!ids.contains(device.getGroupId())) {
                            ids.add(device.getGroupId());
                        }
                        break;
                    case LOW_FREQUENCY_EFFECTS_2:
                        ids.add(device.getGroupId());
                        break;
                }
            }
        }
        return ids;
    }

    /**
     * @return list of {@link ChannelInfo ChannelInfos} (UniqueSpeaker Devices)
     */
    public List getUniqueDevices() {
        // The internal list, holding the first entry of each group id.
        return this.uniqueDevices;
    }

    /**
     * Returns true if the device is neither grouped nor linked.
     */
    public boolean isSetupUndetermined() {
        // Called from the constructor through determineSetupType, so the Device state it reads
        // must be ready before this object is built.
        return !isGrouped() && !isLinked();
    }

    /**
     * This method identify if the speaker setup is a Supported speaker setup.
     * @return Boolean True if it is a supported speaker setup else false.
     */
    public boolean isSupportedSetup() {

        // TV-based setups, the rear-only setups, NOT_YET_SETUP and every other value not listed
        // return false.
        switch (setupType) {

            case ONE_FRONT_SPEAKER_SETUP:
            case ONE_FRONT_SPEAKER_WITH_TWO_REAR_SPEAKERS_SETUP:
            case ONE_FRONT_SPEAKER_WITH_SUBWOOFER_SETUP:
            case ONE_FRONT_SPEAKER_WITH_TWO_SUBWOOFERS_SETUP:
            case ONE_FRONT_SPEAKER_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP:
            case ONE_FRONT_SPEAKER_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP:

            case TWO_FRONT_SPEAKERS_SETUP:
            case TWO_FRONT_SPEAKERS_WITH_TWO_REAR_SPEAKERS_SETUP:
            case TWO_FRONT_SPEAKERS_WITH_SUBWOOFER_SETUP:
            case TWO_FRONT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP:
            case TWO_FRONT_SPEAKERS_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP:
            case TWO_FRONT_SPEAKERS_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP:

            case ONE_FRONT_SPEAKER_WITH_ONE_REAR_SPEAKER_SETUP:
            case ONE_FRONT_SPEAKER_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP:
            case ONE_FRONT_SPEAKER_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP:

            case TWO_FRONT_SPEAKERS_WITH_ONE_REAR_SPEAKER_SETUP:
            case TWO_FRONT_SPEAKERS_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP:
            case TWO_FRONT_SPEAKERS_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP:

            case TWO_FRONT_HEIGHT_SPEAKERS_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_WITH_SUBWOOFER_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP:

            case TWO_FRONT_SPEAKERS_CENTER_SETUP:
            case TWO_FRONT_SPEAKERS_CENTER_WITH_SUBWOOFER_SETUP:
            case TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_SUBWOOFERS_SETUP:
            case TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_REAR_SPEAKERS_SETUP:
            case TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP:
            case TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP:

            case TWO_FRONT_SPEAKERS_CENTER_WITH_ONE_REAR_SPEAKER_SETUP:
            case TWO_FRONT_SPEAKERS_CENTER_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP:
            case TWO_FRONT_SPEAKERS_CENTER_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP:

            case TWO_FRONT_HEIGHT_SPEAKERS_CENTER_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_SUBWOOFER_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_SUBWOOFERS_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP:
            case TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP:

            case THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_SETUP:
            case THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_SPEAKERS_SETUP:
            case THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP:
            case THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP:
            case THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP:

            case FIVE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_SETUP:
            case FIVE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_SUBWOOFER_SETUP:
            case FIVE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_SUBWOOFERS_SETUP:
                return true;

            default:
                return false;
        }
    }

    public boolean isThreeMode() {
        // True only when field 13 parsed to exactly 3.
        return mode2 == 3;
    }

    public boolean hasMode() {
        // False when no entry supplied field 13, or when it held -1.
        return mode2 >= 0;
    }

    /**
     * Identifies the type of configuration using speaker information in the setup.
     * @return Boolean True if TV acts as Center speaker in setup type.
     */
    public boolean isTvAsCenterSetup() {
        // Only the TV_AS_CENTER and TV_AS_CENTER_USING families return true; plain TV_WITH setups
        // do not.
        switch (setupType) {
            case TV_AS_CENTER_SETUP:
            case TV_AS_CENTER_WITH_TWO_REAR_SPEAKERS_SETUP:
            case TV_AS_CENTER_WITH_SUBWOOFER_SETUP:
            case TV_AS_CENTER_WITH_TWO_SUBWOOFERS_SETUP:
            case TV_AS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP:
            case TV_AS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP:

            case TV_AS_CENTER_WITH_ONE_REAR_SPEAKER_SETUP:
            case TV_AS_CENTER_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP:
            case TV_AS_CENTER_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP:

            case TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_SETUP:
            case TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_SUBWOOFER_SETUP:
            case TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP:
            case TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP:
            case TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP:
            case TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Exact role-text match over all entries, not only the unique ones.
     */
    boolean containsDevice(String searchFor) {
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            ChannelInfo info = (ChannelInfo) it.next();
            if (info.getRoleText().equals(searchFor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        // The Device part must match as well as the lists below.
        if (!super.equals(obj)) return false;

        SpeakerLayout that = (SpeakerLayout) obj;

        // position, mode2 and setupType are not compared. List equality depends on
        // ChannelInfo.equals and on entry order.
        if (uniqueDevices.equals(that.uniqueDevices) &&
                  devices.equals(that.devices) &&
                  getDeviceMap().equals(that.getDeviceMap()) &&
                  master == that.master) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first entry whose role text equals s exactly, or null. A null s throws.
     */
    ChannelInfo findDevice(String s) {
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            ChannelInfo info = (ChannelInfo) it.next();
            if (s.equals(info.getRoleText())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Compares by ChannelRole rather than role text. Returns the first entry in input order, or
     * null.
     */
    public ChannelInfo findDeviceByType(SpeakerChannel type) {
        for (ChannelInfo channelInfo : getDevices()) {
            if (channelInfo.getSpeakerChannel() == type) {
                return channelInfo;
            }
        }
        return null;
    }

    /**
     * @return List of group ids of the main devices
     */
    public List getMainDeviceNames() {
        // Despite the name, this collects group ids of entries with index 0. The same id can
        // appear more than once.
        List list = new ArrayList();
        for (ChannelInfo device : getDevices()) {
            if (device.getIndex() == 0) {
                list.add(device.getGroupId());
            }
        }
        return list;
    }

    /**
     * Same exact match as findNameByIdentifier, returning the entry id instead of the name, or
     * null.
     */
    String findIdByIdentifier(String searchFor) {
        // returns the first matching entry
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            ChannelInfo info = (ChannelInfo) it.next();
            if (searchFor.equals(info.getRoleText())) {
                return info.getId();
            }
        }
        return null;
    }

    /**
     * Results of determineSetupType and updateSetupForDeviceCount. Membership in
     * isSupportedSetup() and isTvAsCenterSetup() is listed value by value, so a new value is
     * unsupported until it is added there.
     */
    public enum SetupType {
        /**
         * The initial value. It stays set when no speaker combination matches.
         */
        NOT_YET_SETUP,
        TV_WITH_TWO_REAR_SPEAKERS_SETUP,
        TV_WITH_SUBWOOFER_SETUP,
        TV_WITH_TWO_SUBWOOFERS_SETUP,
        TV_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP,
        TV_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,
        ONE_FRONT_SPEAKER_SETUP,
        ONE_FRONT_SPEAKER_WITH_TWO_REAR_SPEAKERS_SETUP,
        ONE_FRONT_SPEAKER_WITH_SUBWOOFER_SETUP,
        ONE_FRONT_SPEAKER_WITH_TWO_SUBWOOFERS_SETUP,
        ONE_FRONT_SPEAKER_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP,
        ONE_FRONT_SPEAKER_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,
        TWO_FRONT_SPEAKERS_SETUP,
        TWO_FRONT_SPEAKERS_WITH_TWO_REAR_SPEAKERS_SETUP,
        TWO_FRONT_SPEAKERS_WITH_SUBWOOFER_SETUP,
        TWO_FRONT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP,
        TWO_FRONT_SPEAKERS_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP,
        TWO_FRONT_SPEAKERS_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,
        TV_AS_CENTER_SETUP,
        TV_AS_CENTER_WITH_TWO_REAR_SPEAKERS_SETUP,
        TV_AS_CENTER_WITH_SUBWOOFER_SETUP,
        TV_AS_CENTER_WITH_TWO_SUBWOOFERS_SETUP,
        TV_AS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP,
        TV_AS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,


        TV_WITH_ONE_REAR_SPEAKER_SETUP,
        TV_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP,
        TV_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP,

        ONE_FRONT_SPEAKER_WITH_ONE_REAR_SPEAKER_SETUP,
        ONE_FRONT_SPEAKER_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP,
        ONE_FRONT_SPEAKER_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP,

        TWO_FRONT_SPEAKERS_WITH_ONE_REAR_SPEAKER_SETUP,
        TWO_FRONT_SPEAKERS_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP,
        TWO_FRONT_SPEAKERS_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP,

        TV_AS_CENTER_WITH_ONE_REAR_SPEAKER_SETUP,
        TV_AS_CENTER_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP,
        TV_AS_CENTER_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP,

        TWO_FRONT_HEIGHT_SPEAKERS_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_WITH_SUBWOOFER_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,

        TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_SETUP,
        TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_SUBWOOFER_SETUP,
        TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP,
        TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP,
        TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP,
        TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,

        TWO_FRONT_SPEAKERS_CENTER_SETUP,
        TWO_FRONT_SPEAKERS_CENTER_WITH_SUBWOOFER_SETUP,
        TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_SUBWOOFERS_SETUP,
        TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_REAR_SPEAKERS_SETUP,
        TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_SUBWOOFER_SETUP,
        TWO_FRONT_SPEAKERS_CENTER_WITH_TWO_REAR_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,

        TWO_FRONT_SPEAKERS_CENTER_WITH_ONE_REAR_SPEAKER_SETUP,
        TWO_FRONT_SPEAKERS_CENTER_WITH_ONE_REAR_SPEAKER_AND_SUBWOOFER_SETUP,
        TWO_FRONT_SPEAKERS_CENTER_WITH_ONE_REAR_SPEAKER_AND_TWO_SUBWOOFERS_SETUP,

        TWO_FRONT_HEIGHT_SPEAKERS_CENTER_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_SUBWOOFER_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_SUBWOOFERS_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP,
        TWO_FRONT_HEIGHT_SPEAKERS_CENTER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,

        THREE_HUNDRED_TV_WITH_SUBWOOFER_SETUP,
        THREE_HUNDRED_TV_WITH_TWO_SUBWOOFERS_SETUP,
        THREE_HUNDRED_TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_SETUP,
        THREE_HUNDRED_TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_SUBWOOFER_SETUP,
        THREE_HUNDRED_TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_SUBWOOFERS_SETUP,
        THREE_HUNDRED_TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP,
        THREE_HUNDRED_TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP,
        THREE_HUNDRED_TV_AS_CENTER_USING_TWO_FRONT_HEIGHT_SPEAKERS_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,
        THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_SETUP,
        THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_SPEAKERS_SETUP,
        THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_HEIGHT_SPEAKERS_SETUP,
        THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_SUBWOOFER_SETUP,
        THREE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_REAR_HEIGHT_SPEAKERS_AND_TWO_SUBWOOFERS_SETUP,
        FIVE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_SETUP,
        FIVE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_SUBWOOFER_SETUP,
        FIVE_ONE_TWO_ONE_FRONT_HEIGHT_SPEAKER_WITH_TWO_SUBWOOFERS_SETUP,

        /**
         * These rear-only values are reached only through updateSetupForDeviceCount or the final
         * remap in determineSetupType.
         */
        SINGLE_REAR_SETUP,
        TWO_REAR_SETUP,
        SINGLE_RECEIVER_TWO_REAR_SETUP, // several channel entries share one group
    }

    /** The rear-speaker layout of a rear-channel setup (SINGLE_REAR_SETUP, TWO_REAR_SETUP, ...). */
    public SetupType getRearSetup() {
        return getSetupType();
    }

    /** A rear-channel surround layout. */
    public boolean isSurroundSetup() {
        SetupType type = getSetupType();
        return type == SetupType.SINGLE_REAR_SETUP || type == SetupType.TWO_REAR_SETUP || type == SetupType.SINGLE_RECEIVER_TWO_REAR_SETUP;
    }

    /** A home-theater layout: a front (soundbar, TV or speakers) with satellites. */
    public boolean isAlleRen() {
        return getSetupType() != SetupType.NOT_YET_SETUP && !isSurroundSetup();
    }

    /** An auxiliary layout: one that is not set up as a surround or home theater. */
    public boolean isAuxSetup() {
        return getSetupType() == SetupType.NOT_YET_SETUP;
    }

    /** The channels of the layout whose speaker is not online. */
    public List<ChannelInfo> getMissingChannels() {
        List<ChannelInfo> missing = new ArrayList<>();
        for (ChannelInfo channel : getChannels()) {
            if (channel.getState() != 1) {
                missing.add(channel);
            }
        }
        return missing;
    }

    public int getMissingCount() {
        return getMissingChannels().size();
    }

    /** The speaker of the layout's master channel, or null. */
    public DeviceGroup getMasterDevice() {
        for (ChannelInfo channel : getChannels()) {
            if (channel.getRole() == ChannelInfo.ChannelRole.MASTER_CHANNEL) {
                return GarraBexController.getInstance().findDevice(channel.getDeviceId());
            }
        }
        return null;
    }

    /** The master speaker carries a microcontroller whose firmware the app updates. */
    public boolean isMcuDevice() {
        DeviceGroup master = getMasterDevice();
        return master != null && master.getCompatibilityState() == CompatibilityState.INCOMPATIBLE_SDK_NEEDS_UPDATE;
    }

    /** A layout can be deleted while every speaker of it is online. */
    public boolean isDeletable() {
        return getMissingCount() == 0;
    }

    /** Every channel entry of the layout. */
    public List<ChannelInfo> getChannels() {
        return getDevices();
    }

    public ChannelInfo getChannelInfo(SpeakerChannel channel) {
        return findDeviceByType(channel);
    }

    public int getChannelCount() {
        return getDevices().size();
    }

    /** A layout that was never set up is left out of updates. */
    public boolean isExcluded() {
        return getSetupType() == SetupType.NOT_YET_SETUP;
    }

    public String getModel() {
        return getModelName();
    }

    public String getModelId() {
        return getPairedHostId();
    }

    public String getUniqueId() {
        return getPairedHostId();
    }

    public boolean isTvMultiChannel() {
        return isTvAsCenterSetup();
    }

    public boolean hasCenterChannel() {
        return findDeviceByType(SpeakerChannel.CENTER) != null;
    }

    /** A legacy layout: none of its rear speakers carries a restricted-device flag. */
    public boolean isLegacy() {
        for (ChannelInfo rear : getRearChannels()) {
            DeviceGroup speaker = GarraBexController.getInstance().findDevice(rear.getDeviceId());
            if (speaker != null && !speaker.hasNoRestrictedDevice()) {
                return false;
            }
        }
        return true;
    }

    /** The entries of the rear speakers. */
    public List<ChannelInfo> getRearChannels() {
        List<ChannelInfo> rears = new ArrayList<>();
        for (ChannelInfo channel : getDevices()) {
            SpeakerChannel c = channel.getSpeakerChannel();
            if (c == SpeakerChannel.REAR_LEFT || c == SpeakerChannel.REAR_RIGHT || c == SpeakerChannel.REAR_STEREO
                    || c == SpeakerChannel.REAR_LEFT_HEIGHT || c == SpeakerChannel.REAR_RIGHT_HEIGHT) {
                rears.add(channel);
            }
        }
        return rears;
    }

    /** The entries of the subwoofers. */
    public List<ChannelInfo> getLowFrequencyDevices() {
        List<ChannelInfo> subwoofers = new ArrayList<>();
        for (ChannelInfo channel : getDevices()) {
            SpeakerChannel c = channel.getSpeakerChannel();
            if (c == SpeakerChannel.LOW_FREQUENCY_EFFECTS || c == SpeakerChannel.LOW_FREQUENCY_EFFECTS_2) {
                subwoofers.add(channel);
            }
        }
        return subwoofers;
    }
}
