/*
 * Exercises EntityManager against each dialect's test database. It covers insert, find, update and
 * delete by id, the filtered finders, counts and existence tests, and custom TypeAdapter
 * registration. It also covers the refusals for missing or zero ids, for two id fields, and for
 * classes with only static fields. Most tests rebuild orm_player through Player.table on the
 * shared DatabaseApi of a dialect, while the adapter test opens and closes its own DatabaseApi.
 */
package com.elmemex.database.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmemex.database.DatabaseApi;
import com.elmemex.database.TestDatabases;
import com.elmemex.database.schema.SqlDialect;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class EntityManagerTest {

    /**
     * A value type with no built-in mapping, stored through the adapter that the third test
     * registers.
     */
    record Spot(int x, int z) {
    }

    /**
     * The id is assigned by the caller (autoIncrement = false), so insert must send the value set
     * on the object, 9 below.
     */
    @DbEntity(table = "orm_home")
    static class Home {
        @DbId(autoIncrement = false)
        int id;
        UUID owner;
        Spot spot;
    }

    static class TwoIds {
        @DbId
        Long first;
        @DbId
        Long second;
    }

    /**
     * The only field is static; findAll is expected to refuse the class.
     */
    static class NoFields {
        static int count;
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void insertsFindsUpdatesAndDeletesAnEntity(SqlDialect dialect) {
        // Player.table drops and recreates orm_player, so the test starts with no rows.
        EntityManager orm = Player.table(dialect).orm();
        Player ann = Player.of("ann", 3);
        ann.speed = 1.5f;
        ann.balance = 2.25;
        ann.online = true;
        ann.tier = 7;
        ann.uuid = UUID.randomUUID();
        ann.tags = List.of("a", "b");
        // cache is @DbTransient; the reloaded entity must show null there, which shows the value
        // was not stored.
        ann.cache = "not stored";
        orm.insert(ann);
        // The id is auto-increment, so insert writes the generated key back into the entity.
        assertNotNull(ann.id);

        Player found = orm.findByIdAsync(Player.class, ann.id).join();
        // float, double, boolean, short, UUID and the @DbJson list must each round-trip unchanged
        // in both dialects.
        assertEquals(List.of("ann", 3, 1.5f, 2.25, true, (short) 7, ann.uuid, List.of("a", "b")),
            List.of(found.name, found.level, found.speed, found.balance, found.online, found.tier, found.uuid, found.tags));
        assertNull(found.cache);

        found.level = 4;
        // Setting tags to null checks that update stores NULL in the JSON column, and that reading
        // it gives null back.
        found.tags = null;
        orm.update(found);
        orm.insertAsync(Player.of("bob", 1)).join();
        Player updated = orm.findById(Player.class, ann.id);
        assertEquals(4, updated.level);
        assertNull(updated.tags);
        assertEquals(List.of("ann", "bob"), Player.names(orm.findAll(Player.class)));

        // delete targets the entity's id; findById then returns null for that id instead of
        // throwing.
        orm.delete(updated);
        assertNull(orm.findById(Player.class, ann.id));
        assertEquals(List.of("bob"), Player.names(orm.findAllAsync(Player.class).join()));
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void filtersFindCountTestAndDeleteMatchingRows(SqlDialect dialect) {
        EntityManager orm = Player.table(dialect, Player.of("ann", 1), Player.of("bob", 2), Player.of("cid", 3), Player.of("dan", 4)).orm();
        // The where text may end in ORDER BY, as here, and List.of(2) binds its single
        // placeholder.
        assertEquals(List.of("cid", "dan"), Player.names(orm.findWhere(Player.class, "level > ? ORDER BY level", List.of(2))));
        assertEquals("bob", orm.findOneWhere(Player.class, "player_name = ?", List.of("bob")).name);
        // The arguments after the params are order, limit and offset. Levels below 4 are ann, bob
        // and cid; sorted descending that gives cid, bob, ann, and a limit of 2 keeps cid and bob.
        assertEquals(List.of("cid", "bob"), Player.names(orm.findWhere(Player.class, "level < ?", List.of(4), "level DESC", 2, 0)));
        // Null condition, params and limit are skipped; offset 2 over ann, bob, cid, dan ordered
        // by level leaves cid and dan.
        assertEquals(List.of("cid", "dan"), Player.names(orm.findWhere(Player.class, null, null, "level", null, 2)));
        assertEquals(4, orm.count(Player.class));
        // Levels 1 and 2 satisfy level <= 2, so the count is 2, returned as a long.
        assertEquals(2L, orm.countAsync(Player.class, "level <= ?", List.of(2)).join());
        assertTrue(orm.exists(Player.class, "player_name = ?", List.of("dan")));
        assertFalse(orm.exists(Player.class, "player_name = ?", List.of("eve")));

        // A blank condition is refused with IllegalStateException, and the next line shows all
        // four rows still exist.
        assertThrows(IllegalStateException.class, () -> orm.deleteWhere(Player.class, " ", List.of()));
        // Removes cid and dan, at levels 3 and 4, and returns the number of rows deleted.
        assertEquals(2, orm.deleteWhere(Player.class, "level > ?", List.of(2)));
        assertEquals(List.of("ann", "bob"), Player.names(orm.findWhere(Player.class, null, null, "level", null, null)));
    }

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void adaptersConvertCustomFieldsAndCanReplaceTheUuidOne(SqlDialect dialect) {
        try (DatabaseApi api = TestDatabases.open(dialect)) {
            // Home's table is rebuilt from its annotations on every run.
            api.query().execute("DROP TABLE IF EXISTS orm_home");
            api.schema().createTable(OrmSchema.fromEntity(Home.class, dialect));
            AtomicInteger uuidWrites = new AtomicInteger();
            // Spot is stored as the text x,z, so fromDatabase must split and parse exactly what
            // toDatabase joined.
            api.orm().registerAdapter(Spot.class, new TypeAdapter<Spot>() {
                public Object toDatabase(Spot value) {
                    return value.x() + "," + value.z();
                }

                public Spot fromDatabase(Object value) {
                    String[] parts = value.toString().split(",");
                    return new Spot(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                }
            });
            // This replaces the built-in UUID handling, and the counter records each write that
            // goes through it.
            api.orm().registerAdapter(UUID.class, new TypeAdapter<UUID>() {
                public Object toDatabase(UUID value) {
                    uuidWrites.incrementAndGet();
                    return value.toString();
                }

                public UUID fromDatabase(Object value) {
                    return UUID.fromString(value.toString());
                }
            });
            Home home = new Home();
            home.id = 9;
            home.owner = UUID.randomUUID();
            home.spot = new Spot(-4, 12);
            api.orm().insert(home);

            Home found = api.orm().findById(Home.class, 9);
            assertEquals(home.spot, found.spot);
            assertEquals(home.owner, found.owner);
            // A single call shows that the replacement adapter, not the built-in one, converted
            // owner during the one insert.
            assertEquals(1, uuidWrites.get());
            // Reading the raw column shows the stored form that the Spot adapter produced.
            assertEquals(List.of("-4,12"), api.query().query("SELECT spot FROM orm_home", row -> row.getString(1)));
        }
    }

    @Test
    void idRulesAndUnmappableEntitiesAreRefused() {
        // Every call below is expected to throw IllegalStateException, and only the shared MySQL
        // database is used.
        EntityManager orm = TestDatabases.api(SqlDialect.MYSQL).orm();
        // A new Player has a null id, so update has no row to target and is refused.
        assertThrows(IllegalStateException.class, () -> orm.update(Player.of("ann", 1)));
        Player zero = Player.of("ann", 1);
        // An id of 0 is refused by delete in the same way as null.
        zero.id = 0L;
        assertThrows(IllegalStateException.class, () -> orm.delete(zero));
        assertThrows(IllegalStateException.class, () -> orm.findAll(TwoIds.class));
        assertThrows(IllegalStateException.class, () -> orm.findAll(NoFields.class));
    }
}
