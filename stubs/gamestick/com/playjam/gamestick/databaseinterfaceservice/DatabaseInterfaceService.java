/*
 * Stand-in for the GameStick console SDK, which no registry serves. The cloud save is kept in a
 * file of the app's own storage; only the members the game calls are here.
 */
package com.playjam.gamestick.databaseinterfaceservice;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseInterfaceService {

    public enum Request {
        GAME_SAVE_STATE, GAME_LOAD_STATE
    }

    public interface IJavaDatabaseInterfaceResponse {
        void DatabaseRequestFailed(Request request, String message);

        void LeaderBoard_GetTop50_Response(LeaderboardData leaderboardData);

        void LeaderBoard_GetRange_Response(LeaderboardData leaderboardData);

        void LeaderBoard_GetNearest_Response(LeaderboardData leaderboardData);

        void LeaderBoard_SaveScore_Response();

        void Game_SaveState_Response();

        void Game_LoadState_Response(java.io.InputStream inputStream);

        void Achievement_GetAllAchievements_Response(Achievements achievements);

        void Achievement_SetAchievementComplete_Response();

        void Analytics_GameEvent_Response();

        void InAppPurchase_GetPurchasedItems_Response(AppItems appItems);

        void InAppPurchase_GetItemsForPurchase_Response(AppItems appItems);

        void InAppPurchase_PurchaseItem_Response(boolean purchased);

        void InAppPurchase_GetPurchasedItemURL_Response(String url);
    }

    private final File stateFile;
    private final IJavaDatabaseInterfaceResponse response;

    public DatabaseInterfaceService(Context context, IJavaDatabaseInterfaceResponse response) {
        this.stateFile = new File(context.getFilesDir(), "gamestick_state");
        this.response = response;
    }

    public void Game_SaveState(byte[] data) {
        try (FileOutputStream out = new FileOutputStream(stateFile)) {
            out.write(data);
        } catch (IOException e) {
            response.DatabaseRequestFailed(Request.GAME_SAVE_STATE, e.getMessage());
            return;
        }
        response.Game_SaveState_Response();
    }

    public void Game_LoadState() {
        if (!stateFile.isFile()) {
            response.DatabaseRequestFailed(Request.GAME_LOAD_STATE, "No saved state");
            return;
        }
        try {
            response.Game_LoadState_Response(new FileInputStream(stateFile));
        } catch (IOException e) {
            response.DatabaseRequestFailed(Request.GAME_LOAD_STATE, e.getMessage());
        }
    }
}
