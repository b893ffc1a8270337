package com.solrovia.garrabex.sdk.controller;

/**
 * Commands of the gateway protocol. The wire carries each command as its ordinal (see
 * SSLSocketJNI.getCommand), and CommandSSLSenderReceiverThread dispatches on the ordinals, so the
 * declaration order is the protocol's and must not change.
 */
public enum ProtocolCommand {
    ANNOUNCE_RESPONSE,                          // 0
    KEEP_ALIVE_PULSE_FROM_GATEWAY,              // 1
    KEEP_ALIVE_PULSE_TO_GATEWAY,                // 2
    PAIRING_REQUEST_COMMAND,                    // 3
    PAIRING_RESPONSE,                           // 4
    UNPAIR_REQUEST_COMMAND,                     // 5
    UNPAIR_RESPONSE,                            // 6
    LINK_REQUEST_TO_GATEWAY,                    // 7
    LINK_RESPONSE_FROM_GATEWAY,                 // 8
    UNLINK_REQUEST_TO_GATEWAY,                  // 9
    UNLINK_RESPONSE_FROM_GATEWAY,               // 10
    CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY,      // 11
    CHANGE_DEVICE_NAME_RESPONSE_FROM_GATEWAY,   // 12
    METADATA_REQUEST,                           // 13
    METADATA_RESPONSE,                          // 14
    TRACK_CHANGED_COMMAND,                      // 15
    TRACK_DATA_REQUEST,                         // 16
    TRACK_DATA_ACK,                             // 17
    TRACK_NEARLY_FINISHED,                      // 18
    TRACK_SEEK_COMMAND_TO_GATEWAY,              // 19
    VOLUME_CHANGE_REQUEST,                      // 20
    VOLUME_CHANGE_RESPONSE,                     // 21
    VOLUME_CHANGE_FROM_GATEWAY,                 // 22
    SET_DEVICE_VALUE_RESPONSE,                  // 23
    PAUSE_THE_AUDIO_REQUEST,                    // 24
    PAUSE_THE_AUDIO_RESPONSE,                   // 25
    RESUME_THE_AUDIO_REQUEST,                   // 26
    RESUME_THE_AUDIO_RESPONSE,                  // 27
    NEXT_TRACK_REQUEST_FROM_GATEWAY,            // 28
    DEVICE_AUDIO_CUE_REQUEST,                   // 29
    DEVICE_AUDIO_CUE_RESPONSE,                  // 30
    RESTART_THE_DEVICES_REQUEST_COMMAND,        // 31
    RESTART_THE_DEVICES_RESPONSE,               // 32
    MULTICHANNEL_REQUEST,                       // 33
    UNMULTICHANNEL_REQUEST,                     // 34
    MULTICHANNEL_RESPONSE,                      // 35
    ADD_NEW_DEVICE_REQUEST,                     // 36
    ADD_NEW_DEVICE_RESPONSE,                    // 37
    UPDATE_THE_DEVICE_REQUEST,                  // 38
    UPDATE_STATUS_RESPONSE,                     // 39
    SWITCH_TO_BLUETOOTH_AUDIO_TO_GATEWAY,       // 40
    SWITCH_TO_WIFI_AUDIO_TO_GATEWAY,            // 41
    SWITCH_TO_DIRECT_STREAM_AUDIO_TO_GATEWAY,   // 42
    DEVICE_UNLINKED_FROM_GATEWAY,               // 43
    UPDATE_THE_DEVICE_RECOVERY_REQUEST,         // 44
    UNASSIGNED_45,                              // 45
    UNASSIGNED_46,                              // 46
    UNASSIGNED_47,                              // 47
    POWER_OFF_REQUEST,                          // 48
    POWER_OFF_RESPONSE,                         // 49
    REMOVE_DEVICE_REQUEST,                      // 50
    REMOVE_DEVICE_RESPONSE,                     // 51
    PAUSE_REQUEST_FROM_GATEWAY,                 // 52
    PLAY_REQUEST_FROM_GATEWAY,                  // 53
    MCU_DATA_PASS_THROUGH_REQUEST,              // 54
    MCU_DATA_PASS_THROUGH_RESPONSE,             // 55
    MCU_DATA_PASS_THROUGH_QUERY_REQUEST,        // 56
    MCU_DATA_PASS_THROUGH_QUERY_RESPONSE,       // 57
    SWITCH_INPUT_CHANNEL_REQUEST,               // 58
    SWITCH_INPUT_CHANNEL_RESPONSE,              // 59
    START_AUDIO_REDISTRIBUTION_REQUEST,         // 60
    START_AUDIO_REDISTRIBUTION_RESPONSE,        // 61
    REAR_CHANNEL_CONNECT_REQUEST,               // 62
    REAR_CHANNEL_CONNECT_RESPONSE,              // 63
    REAR_CHANNEL_DELETE_REQUEST,                // 64
    REAR_CHANNEL_DELETE_RESPONSE,               // 65
    TRANSPORT_CONTROL_REQUEST_FROM_GATEWAY,     // 66
    PLAYER_BUFFER_UNDERRUN,                     // 67
    METADATA_UPDATE_REQUEST,                    // 68
    REPORT_TRANSPORT_CONTROL,                   // 69
    REPORT_TRANSPORT_STATE,                     // 70
    SERVICE_LOGIN_REQUEST,                      // 71
    CAPRICA_SERVICE_LOGIN_REQUEST,              // 72
    ALEXA_3PDA_CERTIFICATE_SIGNING_REQUEST,     // 73
    ALEXA_3PDA_CERTIFICATE_SIGNING_REQUEST_RESPONSE, // 74
    ALEXA_3PDA_DEVICE_CONFIGURATION_REQUEST,    // 75
    ALEXA_3PDA_DEVICE_CONFIGURATION_REQUEST_RESPONSE, // 76
    MULTICHANNEL_MODE_ZERO_CONNECT_REQUEST,     // 77
    MULTICHANNEL_MODE_TWO_CONNECT_REQUEST,      // 78
    MULTICHANNEL_MODE_THREE_CONNECT_REQUEST,    // 79
    MULTICHANNEL_MODE_FIVE_CONNECT_REQUEST,     // 80
    MULTICHANNEL_MODE_SIX_CONNECT_REQUEST,      // 81
    NO_COMMAND
}
