/*
 * Holds an operator's name, id and games in final fields; getGames returns the same list object
 * that was passed in, not a copy.
 */
package operators;

import com.ralrofen.mobile.nc.app.InterntPurches.GameItem;

import java.util.ArrayList;
import java.util.List;

/** An operator (provider) of the purchases screen with its games. */
public class OperatorGroup {
    private final String name, id;
    private final ArrayList<GameItem> games;

    public OperatorGroup(String name, String id, ArrayList<GameItem> games) {
        this.name = name;
        this.id = id;
        this.games = games;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public List<GameItem> getGames() {
        return games;
    }
}
