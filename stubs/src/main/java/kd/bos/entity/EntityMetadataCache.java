// Stand-in for the host platform: the entity types, read from the metadata files on the class path
// (metadata/host.entities for the host's entities, metadata/module.entities for the module's own).
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final String[] FILES = {"metadata/host.entities", "metadata/module.entities"};
    /** Primary key column of rows by nesting level: entity, entry, sub-entry. */
    private static final String[] PK_COLUMNS = {"FID", "FENTRYID", "FDETAILID"};

    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = getAll().get(number);
        if (type == null) {
            throw new KDBizException("实体不存在：" + number);
        }
        return type;
    }

    public static synchronized Collection<MainEntityType> getAllTypes() {
        return getAll().values();
    }

    private static synchronized Map<String, MainEntityType> getAll() {
        if (types == null) {
            Map<String, MainEntityType> loaded = new LinkedHashMap<>();
            for (String file : FILES) {
                read(file, loaded);
            }
            types = loaded;
        }
        return types;
    }

    /**
     * One definition per line, nested by two spaces: "entity table" at the left margin, then
     * "field PropType column [referencedEntity]"; "entry EntryProp table" opens an entry whose
     * fields follow one level deeper; "field MulBasedataProp table referencedEntity" is a
     * multi-basedata field. "#" starts a comment.
     */
    private static void read(String file, Map<String, MainEntityType> loaded) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            return;
        }
        List<DynamicObjectType> open = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int comment = line.indexOf('#');
                String text = (comment < 0 ? line : line.substring(0, comment)).replaceAll("\\s+$", "");
                if (text.isEmpty()) {
                    continue;
                }
                int level = (text.length() - text.trim().length()) / 2;
                String[] tokens = text.trim().split("\\s+");
                if (level == 0) {
                    MainEntityType type = new MainEntityType(tokens[0], tokens[1]);
                    addProperty(type, new LongProp(), "id", "FID");
                    loaded.put(tokens[0], type);
                    open.clear();
                    open.add(type);
                    continue;
                }
                DynamicObjectType owner = open.get(level - 1);
                open.subList(level, open.size()).clear();
                DynamicProperty property = newProperty(tokens[1], file, line);
                addProperty(owner, property, tokens[0], tokens[2]);
                if (property instanceof MulBasedataProp) {
                    DynamicObjectType row = new DynamicObjectType(tokens[0], owner, tokens[2], "FPKID", "FPARENTID");
                    addProperty(row, new LongProp(), "id", "FPKID");
                    BasedataProp ref = new BasedataProp();
                    ref.setBaseEntityId(tokens[3]);
                    addProperty(row, ref, "fbasedataid", "FBASEDATAID");
                    ((EntryProp) property).setItemType(row);
                } else if (property instanceof EntryProp) {
                    DynamicObjectType entry = new DynamicObjectType(tokens[0], owner, tokens[2], PK_COLUMNS[level],
                            owner.getPkColumn());
                    addProperty(entry, new LongProp(), "id", PK_COLUMNS[level]);
                    addProperty(entry, new IntegerProp(), "seq", "FSEQ");
                    ((EntryProp) property).setItemType(entry);
                    open.add(entry);
                } else if (property instanceof BasedataProp) {
                    ((BasedataProp) property).setBaseEntityId(tokens[3]);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new KDBizException("元数据文件读取失败：" + file + "：" + e.getMessage());
        }
    }

    private static DynamicProperty newProperty(String typeName, String file, String line) {
        try {
            return (DynamicProperty) Class.forName("kd.bos.entity.property." + typeName).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("元数据文件" + file + "的属性类型不存在：" + line);
        }
    }

    private static void addProperty(DynamicObjectType owner, DynamicProperty property, String name, String column) {
        property.init(name, column, owner);
        owner.getProperties().add(property);
    }
}
