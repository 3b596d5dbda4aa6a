package in.ixvevan.labaide.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.util.UUID;

/**
 * A caller's entity, mapped for every handler: Jackson reads its public fields, ORMLite and
 * Morphia its annotations.
 */
@Entity("heroes")
@DatabaseTable(tableName = "heroes")
public class Hero {
    @Id
    @DatabaseField(id = true)
    public UUID id;
    @DatabaseField
    public String name;
    @DatabaseField
    public int level;

    public Hero() {
    }

    public Hero(String name, int level) {
        this.name = name;
        this.level = level;
    }

    /** A hero with its id already set, as batches and the ORM and ODM stores need. */
    static Hero withId(String name, int level) {
        Hero hero = new Hero(name, level);
        hero.id = UUID.randomUUID();
        return hero;
    }
}
