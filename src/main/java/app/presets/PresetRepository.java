/*
 * Loads a controller's hardware presets in the background and publishes them through LiveData.
 * loadPresets makes a fresh MutableLiveData on each call, starts a PresetLoadTask bound to it and
 * returns it at once. The task asks the controller up to three times, parses the flat string array
 * into SelriFenData records, and sets the list on its LiveData in onPostExecute. Each task keeps
 * its own LiveData reference, so an earlier call's LiveData still receives its own task's result.
 */
package app.presets;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.ui.ListViewModel;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import selrifen.SelriFenData;

import java.util.ArrayList;
import java.util.List;

public class PresetRepository extends ListViewModel {
    private MutableLiveData<List<SelriFenData>> presets;

    public LiveData<List<SelriFenData>> loadPresets(String controllerId) {
        // Replacing the field does not stop an earlier task. Observers of the old LiveData still
        // get that task's value.
        if (presets != null) {
            presets = null;
        }
        presets = new MutableLiveData<>();
        new PresetLoadTask(presets).execute(new String[]{controllerId});
        return presets;
    }

    /**
     * The class is static, so the task holds only the LiveData it was given and no reference to
     * the repository.
     */
    private static class PresetLoadTask extends MediumPriorityAsyncTask {
        private final MutableLiveData<List<SelriFenData>> result;

        private PresetLoadTask(MutableLiveData<List<SelriFenData>> result) {
            this.result = result;
        }

        protected List<SelriFenData> fetchPresets(String... controllerIds) {
            String controllerId = controllerIds[0];
            String preset[] = null;
            int retry = 0;
            // Query up to three times until the controller returns data
            do {
                preset = GarraBexController.getInstance().getHardwarePresets(controllerId);
                new StringBuilder().append("doInBackground - preset: ").append(preset);
                new StringBuilder().append("doInBackground - retry: ").append(retry);
                retry++;
            }
            while (preset == null && retry != 3);
            return parsePresets(controllerId, preset);
        }

        protected void publishPresets(List<SelriFenData> presetData) {
            super.onPostExecute(presetData);
            result.setValue(presetData);
        }

        private List<SelriFenData> parsePresets(String controllerId, String presets[]) {
            List<SelriFenData> presetDataList = new ArrayList<SelriFenData>();
            if (presets != null) {
                int index = 0;
                while (index < presets.length) {
                    // "Preset" tokens are markers and are skipped. Any other token starts a
                    // record, which is read in fixed order.
                    if (presets[index].equals("Preset")) {
                        index++;
                        continue;
                    }
                    // 19 preset fields, then a count of item/id pairs
                    List<String> items = new ArrayList<>();
                    List<Integer> ids = new ArrayList<>();
                    List<Boolean> options = new ArrayList<>();
                    // Integer.parseInt throws NumberFormatException on a non-numeric token, and a
                    // short array throws ArrayIndexOutOfBoundsException. Nothing catches either
                    // here, so a malformed reply ends doInBackground with an exception.
                    SelriFenData preset = new SelriFenData(controllerId, Integer.parseInt(presets[index++]),
                            Integer.parseInt(presets[index++]), presets[index++], presets[index++], presets[index++],
                            presets[index++], presets[index++], presets[index++], presets[index++], presets[index++],
                            presets[index++], presets[index++], Integer.parseInt(presets[index++]),
                            Integer.parseInt(presets[index++]), Integer.parseInt(presets[index++]),
                            Integer.parseInt(presets[index++]), presets[index++],
                            Integer.parseInt(presets[index++]), Integer.parseInt(presets[index++]),
                            items, ids, options);
                    // A count n is followed by 2n tokens. For example, "2","A","5","B","0" gives
                    // items [A,B] and ids [5,0].
                    int length = Integer.parseInt(presets[index++]);
                    for (int id = 0; id < length; id++) {
                        items.add(presets[index++]);
                        ids.add(Integer.parseInt(presets[index++]));
                    }
                    preset.setItems(items);
                    preset.setIds(ids);
                    // Options are derived from the parsed ids and replace the empty list given to
                    // the constructor. With ids [5,0] this gives [true,false].
                    preset.setOptions(convertToBooleans(preset.getIds()));
                    presetDataList.add(preset);
                }
            }

            return presetDataList;
        }

        private List<Boolean> convertToBooleans(List<Integer> ids) {
            List<Boolean> options = new ArrayList<>();
            for (Integer id :  ids) {
                // Only a positive id maps to true; zero and negative ids map to false.
                if (id > 0) {
                    options.add(true);
                } else {
                    options.add(false);
                }
            }
            return options;
        }

        @Override
        protected void onPostExecute(Object o) {
            // o is the list returned by fetchPresets in doInBackground.
            publishPresets((List<SelriFenData>) o);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchPresets((String[]) objects);
        }
    }
}
