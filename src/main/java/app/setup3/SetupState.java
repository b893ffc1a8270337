/*
 * Serializable record of a speaker setup: the current step number, the device in each role,
 * channel count, setup type and label. Setting the setup type recomputes the step from the type
 * and the devices already stored, while the other setters only store their values. Devices should
 * therefore be set before the type, or updateSetupStep called again, for the step to reflect them.
 */
package app.setup3;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.io.Serializable;

public class SetupState implements Serializable {
    // State "ID"s
    private int STATE_UNSET                             = 0;
    /**
     * Step numbers are private instance fields rather than constants, so they are part of each
     * serialized object; updateSetupStep only ever chooses 2, 5 or 6.
     */
    private int STATE_FIRST                             = 1;
    private int STATE_SECOND                            = 2;
    private int STATE_THIRD                             = 3;
    private int STATE_FOURTH                            = 4;
    private int STATE_FIFTH                             = 5;
    private int STATE_SIXTH                             = 6;

    /**
     * Stays 0 until a setup type or an explicit step is set.
     */
    private int setupStep                               = STATE_UNSET;              // Where the user is placed in the setup process
    private DeviceGroup subwooferDevice                      = null;
    private DeviceGroup leftSurround                         = null;
    private DeviceGroup rightSurround                        = null;
    private DeviceGroup soundbar                             = null;
    private DeviceGroup auxDevice                            = null;
    private DeviceGroup extraDevice                          = null;
    /**
     * Holds 0 until setChannelCount is called; nothing in this class derives it.
     */
    private int channelCount;
    private SetupType setupType;
    private String setupLabel;

    // Getters
    public String getSetupLabel()                       {   return setupLabel;                      }
    public DeviceGroup getLeftSurround()                     {   return leftSurround;                    }
    public int getSetupStep()                           {   return setupStep;                       }
    public int getChannelCount()                        {   return channelCount;                    }
    public DeviceGroup getExtraDevice()                      {   return extraDevice;                     }
    public DeviceGroup getRightSurround()                    {   return rightSurround;                   }
    public SetupType getSetupType()                     {   return setupType;                       }
    public DeviceGroup getSubwooferDevice()                 {   return subwooferDevice;               }
    public DeviceGroup getSoundbar()                         {   return soundbar;                        }
    public DeviceGroup getAuxDevice()                        {   return auxDevice;                       }

    // Setters
    public void setLeftSurround(DeviceGroup leftSurround)    {   this.leftSurround = leftSurround;       }

    /**
     * Stores any value without checking it against the step numbers above.
     */
    public void setSetupStep(int setupStep) {
        this.setupStep = setupStep;
    }

    // Picks the setup step that matches the current setup type and devices
    public void updateSetupStep(){
        // With no type set, the step stays as it was.
        if(setupType != null){
            // Types not listed below leave the step unchanged.
            switch (setupType) {
                case SOUNDBAR_WITH_SUBWOOFER_SETUP:
                case SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP:
                    // Example: a soundbar-with-subwoofer setup whose subwoofer is configured goes
                    // to step 6; one with no subwoofer, or an unconfigured one, goes to step 5.
                    if (subwooferDevice != null && subwooferDevice.isConfigured()) {
                        setSetupStep(STATE_SIXTH);
                    } else {
                        setSetupStep(STATE_FIFTH);
                    }
                    break;
                case SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP:
                case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP:
                case SOUNDBAR_WITH_RECEIVER_SETUP:
                case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP:
                case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP:
                case SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP:
                case SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP:
                    // These types always go to step 5, whatever devices are stored.
                    setSetupStep(STATE_FIFTH);
                    break;
                case SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP:
                case SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP:
                    // If either surround is missing the step is left unchanged; both present and
                    // ready gives step 2, otherwise step 5.
                    if (getLeftSurround() != null && getRightSurround() != null) {
                        if (getLeftSurround().isReady() && getRightSurround().isReady()) {
                            setSetupStep(STATE_SECOND);
                        } else {
                            setSetupStep(STATE_FIFTH);
                        }
                    }
                    break;
            }
        }
    }

    public void setChannelCount(int channelCount) {this.channelCount = channelCount;}

    public void setExtraDevice(DeviceGroup extraDevice)      {   this.extraDevice = extraDevice;         }

    public void setRightSurround(DeviceGroup rightSurround)  {   this.rightSurround = rightSurround;     }

    public void setSetupType(SetupType setupType)     {
        this.setupType = setupType;

        // Recomputed on every call, so setting the same type again refreshes the step from the
        // current devices.
        updateSetupStep();
    }

    /**
     * Unlike setSetupType, this does not recompute the step.
     */
    public void setSubwooferDevice(DeviceGroup subwooferDevice)  {   this.subwooferDevice = subwooferDevice;     }

    public void setSoundbar(DeviceGroup soundbar)            {   this.soundbar = soundbar;               }

    public void setAuxDevice(DeviceGroup auxDevice)          {   this.auxDevice = auxDevice;             }

}
