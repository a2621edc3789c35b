package com.elmemex.database.orm;

import com.elmemex.database.DatabaseApi;
import com.elmemex.database.TestDatabases;
import com.elmemex.database.schema.SqlDialect;

import java.util.List;
import java.util.UUID;

/**
 * Test entity whose id is declared in a superclass, so it is not the table's first column.
 */
@DbEntity(table = "orm_player")
public class Player extends PlayerBase {
    @DbColumn(name = "player_name", length = 16, nullable = false, unique = true)
    public String name;
    public int level;
    public float speed;
    public double balance;
    public boolean online;
    public short tier;
    public UUID uuid;
    @DbJson
    public List<String> tags;
    @DbTransient
    public String cache;

    public static Player of(String name, int level) {
        Player player = new Player();
        player.name = name;
        player.level = level;
        return player;
    }

    /**
     * Recreates the table from the entity and inserts the given players in order.
     */
    public static DatabaseApi table(SqlDialect dialect, Player... players) {
        DatabaseApi api = TestDatabases.api(dialect);
        api.query().execute("DROP TABLE IF EXISTS orm_player");
        api.schema().createTable(OrmSchema.fromEntity(Player.class, dialect));
        for (Player player : players) {
            api.orm().insert(player);
        }
        return api;
    }

    public static List<String> names(List<Player> players) {
        return players.stream().map(player -> player.name).toList();
    }
}

class PlayerBase {
    @DbId
    public Long id;
}
