/*
 * Covers the fluent builder returned by EntityManager.query. The data is a four-player table plus
 * an orm_score table whose points are ten times each player's level. The tests check select, join,
 * where with and/or, grouping with having, paging, counts, existence tests and delete. They also
 * check that delete refuses queries that join or group.
 */
package com.elmemex.database.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmemex.database.DatabaseApi;
import com.elmemex.database.schema.SqlDialect;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class EntityQueryTest {

    /**
     * Players are ann 1, bob 2, cid 2 and dan 3, so orm_score gets 10, 20, 20 and 30 points, keyed
     * by player id.
     */
    private static EntityManager players(SqlDialect dialect) {
        DatabaseApi api = Player.table(dialect, Player.of("ann", 1), Player.of("bob", 2), Player.of("cid", 2), Player.of("dan", 3));
        api.query().execute("DROP TABLE IF EXISTS orm_score");
        api.query().execute("CREATE TABLE orm_score (player_id BIGINT, points INT)");
        api.query().execute("INSERT INTO orm_score SELECT id, level * 10 FROM orm_player");
        return api.orm();
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void buildsSelectsWithJoinFiltersGroupsAndPages(SqlDialect dialect) {
        EntityManager orm = players(dialect);
        // Points of at least 20 keep bob, cid and dan, and the and clause then drops bob.
        assertEquals(List.of("cid", "dan"), Player.names(orm.query(Player.class).select("orm_player.*")
            .join("JOIN orm_score ON orm_score.player_id = orm_player.id")
            .where(Conditions.gte("orm_score.points", 20)).and(Conditions.ne("player_name", "bob"))
            .orderBy("player_name").list()));
        // The result shows the clauses group from left to right. Level in 1, 2 or above 2 matches
        // everyone, and the name must then contain d, leaving cid and dan; grouping as in OR (gt
        // AND like) would have kept all four.
        assertEquals(List.of("cid", "dan"), Player.names(orm.query(Player.class)
            .where(Conditions.in("level", 1, 2)).or(Conditions.gt("level", 2)).and(Conditions.like("player_name", "%d%"))
            .orderBy("player_name").listAsync().join()));
        // Grouped by level, only level 2 (bob and cid) has COUNT(*) above 1, so a single row comes
        // back.
        assertEquals(List.of(2), orm.query(Player.class).select("level").groupBy("level").having("COUNT(*) > ?", 1)
            .list().stream().map(player -> player.level).toList());
        // limit(2, 1) skips one row and takes two: bob and cid out of ann, bob, cid, dan.
        assertEquals(List.of("bob", "cid"), Player.names(orm.query(Player.class).orderBy("player_name").limit(2, 1).list()));
        // offset alone skips two rows and keeps the rest.
        assertEquals(List.of("cid", "dan"), Player.names(orm.query(Player.class).orderBy("player_name").offset(2).list()));
        // oneAsync yields the first row in the given order, here the highest level.
        assertEquals("dan", orm.query(Player.class).orderBy("level DESC").oneAsync().join().name);
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void countsTestsAndDeletesWhatTheQueryMatches(SqlDialect dialect) {
        EntityManager orm = players(dialect);
        // count on a grouped query counts groups: levels 1, 2 and 3 make 3.
        assertEquals(3, orm.query(Player.class).groupBy("level").count());
        assertEquals(1, orm.query(Player.class).groupBy("level").having(Conditions.raw("COUNT(*) > ?", 1)).countAsync().join());
        // An empty IN list matches nothing and still runs, giving 0.
        assertEquals(0, orm.query(Player.class).where(Conditions.in("level", List.of())).count());
        assertTrue(orm.query(Player.class).where("level = ?", 3).exists());
        assertFalse(orm.query(Player.class).where(Conditions.isNull("player_name")).existsAsync().join());

        // delete refuses a joined or grouped query; the count of 2 after the delete below shows
        // these refusals removed no rows.
        assertThrows(IllegalStateException.class, () -> orm.query(Player.class).join("JOIN orm_score ON player_id = id").delete());
        assertThrows(IllegalStateException.class, () -> orm.query(Player.class).groupBy("level").delete());
        // bob and cid have level 2, so both are deleted, leaving ann and dan.
        assertEquals(2, orm.query(Player.class).where(Conditions.eq("level", 2)).delete());
        assertEquals(2, orm.query(Player.class).count());
    }
}
