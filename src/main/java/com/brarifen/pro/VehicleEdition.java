/*
 * Adds a vehicle's button to the grid unless the vehicle's model is not bundled and lists exactly
 * one file.
 */
package com.brarifen.pro;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

final class VehicleEdition {
    static void addColors(LinearLayout grid, View button, String[] vehicle) {
        // vehicle follows merge()'s row layout, with the asset at index 6 and the model id at
        // index 3. Only the first model with that id is checked; a missing pack, models array or
        // model adds the button.
        JSONObject pack = VehicleCatalog.pack(grid.getContext(), vehicle[6]);
        if (pack != null) {
            JSONArray models = pack.optJSONArray("models");
            if (models != null) {
                for (int index = 0; index < models.length(); index++) {
                    JSONObject model = models.optJSONObject(index);
                    if (model != null && vehicle[3].equals(model.optString("id"))) {
                        JSONArray files = model.optJSONArray("files");
                        if (!model.optBoolean("bundled")
                                && files != null && files.length() == 1) {
                            return;
                        }
                        break;
                    }
                }
            }
        }
        CarUi.add(grid, button);
    }

}
