/*
 * Loads the list of hardware presets stored on one device in the background. loadInBackground
 * picks the device id, either one named member of a stereo-paired group or the paired host. It
 * asks GarraBexController for that device's preset data up to three times and hands the flat
 * string array to parsePresets. parsePresets walks the array record by record into SelriFenData
 * objects and derives each item's on-off option from its id.
 */
package hardware;

import android.content.Context;

import app.ui.DataLoader;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import selrifen.SelriFenData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loader that reads the hardware presets stored on a device.
 */
public class SelriFenLoader extends DataLoader {

    private final DeviceGroup mSource;

    /**
     * Selects which member of a stereo pair to read; -1 sends loadInBackground to the paired host
     * id instead.
     */
    private final int mPresetIndex;

    public SelriFenLoader(Context context, DeviceGroup source, int presetIndex) {
        super(context);
        mSource = source;
        mPresetIndex = presetIndex;
    }

    @Override
    public String getLogTag() {
        return "SelriFenInfoAsyncTaskLoader";
    }

    /**
     * Maps each element, which must be an Integer, to TRUE when above zero and FALSE otherwise, so
     * ids [3, 0, -1] become [true, false, false].
     */
    private List toBooleanList(List list) {
        List listBoolean = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            if(((Integer) it.next()) > 0){
                listBoolean.add(Boolean.TRUE);
            } else {
                listBoolean.add(Boolean.FALSE);
            }
        }
        return listBoolean;
    }

    @Override
    public ArrayList loadInBackground() {
        String deviceId = null;
        // A group is read by member only when it is stereo-paired with exactly two names, so
        // mPresetIndex must then be 0 or 1 to index that list.
        if(mSource.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES
                && mSource.getAllNames().size() == 2
                && mPresetIndex != -1){
            deviceId = mSource.getAllNames().get(mPresetIndex);
        } else {
            deviceId = mSource.getPairedHostId();
        }

        // An empty id means there is no device to read, and the loader returns null instead of a
        // list.
        if(deviceId.equals("")){
            return null;
        } else {
            String[] presetInfoList;
            int retry = 0;

            // The controller call repeats while it returns null, for at most three attempts; if
            // all three fail, parsePresets receives null and returns an empty list.
            do {
                //Load Hardware preset
                presetInfoList = GarraBexController.getInstance().getSelriFenInfo(deviceId);
                retry++;

            } while (presetInfoList == null && retry != 3);

            return parsePresets(deviceId, presetInfoList);
        }
    }

    private ArrayList parsePresets(String deviceId, String[] presetInfoList) {
        ArrayList<SelriFenData> presetsList = new ArrayList<SelriFenData>();

        if(presetInfoList != null) {

            int count = 0;
            // Each record is 19 fixed fields, then an item count N, then N name-id pairs, so a
            // record with two items takes 24 tokens; a truncated record runs past the end and
            // throws ArrayIndexOutOfBoundsException.
            while(count < presetInfoList.length) { //Presets

                //Check If Preset is just a delimiter
                if (presetInfoList[count].equals("Preset")) {
                    count++;
                    continue;
                }

                // These lists go into the constructor empty and are filled only after the item
                // count that follows the fixed fields has been read.
                List<String> namesList = new ArrayList<String>();
                List<Integer> idsList = new ArrayList<Integer>();
                ArrayList<Boolean> optionsList = new ArrayList<Boolean>();

                //Create Hardware Preset
                SelriFenData selriFenData = new SelriFenData(deviceId,
                        Integer.parseInt(presetInfoList[count++]), //Id
                        Integer.parseInt(presetInfoList[count++]), //StatusId
                        presetInfoList[count++], //SourceName
                        presetInfoList[count++], //TypeName
                        presetInfoList[count++], //Name
                        presetInfoList[count++], //Attachment
                        presetInfoList[count++], //Alerts
                        presetInfoList[count++], //Rate
                        presetInfoList[count++], //Length
                        presetInfoList[count++], //ArtPath
                        presetInfoList[count++], //SourceNetwork
                        presetInfoList[count++], //ArtFilename
                        Integer.parseInt(presetInfoList[count++]), //CSouce
                        Integer.parseInt(presetInfoList[count++]), //RquireWired
                        Integer.parseInt(presetInfoList[count++]), //Visibility
                        Integer.parseInt(presetInfoList[count++]), //OptionCount
                        presetInfoList[count++], //MacroAction
                        Integer.parseInt(presetInfoList[count++]), //PlaylistID
                        Integer.parseInt(presetInfoList[count++]), //StationID
                        namesList, //Select
                        idsList, //Select IDs
                        optionsList); //Select Options
                int itensCount = Integer.parseInt(presetInfoList[count++]);

                for(int n = 0; n < itensCount; n++){
                    namesList.add(presetInfoList[count++]);
                    idsList.add(Integer.parseInt(presetInfoList[count++]));
                }

                selriFenData.setItems(namesList);
                selriFenData.setIds(idsList);
                // Options are not read from the array; they are derived from the ids by
                // toBooleanList.
                selriFenData.setOptions(toBooleanList(selriFenData.getIds()));
                presetsList.add(selriFenData);
            }
        }
        return presetsList;
    }
}
