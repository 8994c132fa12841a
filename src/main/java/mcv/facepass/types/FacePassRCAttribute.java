/*
 * Holds six categorical face attributes (hair, beard, hat, respirator, glasses, skin color), each
 * typed by a nested enum that ends in UNKNOWN and INVALID. The no-argument constructor marks every
 * attribute INVALID. The integer constructor decodes raw codes as enum ordinals, filling an
 * attribute only when its bit in a flags mask is set and its code is in range.
 */
package mcv.facepass.types;

public class FacePassRCAttribute {
    /**
     * Constant order matters here and in every enum below, because the integer constructor picks a
     * value by its index in values(); reordering or inserting constants changes how existing codes
     * decode.
     */
    public enum FacePassHairType {
        BALD, LITTLE_HAIR, SHORT_HAIR, LONG_HAIR, UNKNOWN, INVALID
    }
    public FacePassHairType hairType;

    public enum FacePassBeardType {
        NO_BEARD, MOUSTACHE, WHISKER, UNKNOWN, INVALID
    }
    public FacePassBeardType beardType;

    public enum FacePassHatType {
        NO_HAT, SAFETY_HELMET, CHEF_HAT, STUDENT_HAT, HELMET, TAOISM_HAT, KERCHIEF, OTHERS, UNKNOWN, INVALID
    }
    public FacePassHatType hatType;

    public enum FacePassRespiratorType {
        NO_RESPIRATOR, SURGICAL, ANTI_POLLUTION, COMMON, KITCHEN_TRANSPARENT, UNKNOWN, INVALID
    }
    public FacePassRespiratorType respiratorType;
    public enum FacePassGlassesType {
        NO_GLASSES, GLASSES_WITH_DARK_FRAME, REGULAR_GLASSES, SUNGLASSES, UNKNOWN, INVALID
    }
    public FacePassGlassesType glassesType;
    public enum FacePassSkinColorType {
        YELLOW, WHITE, BLACK, BROWN, UNKNOWN, INVALID
    }
    public FacePassSkinColorType skinColorType;

    /**
     * INVALID on every field marks an attribute that was never filled, as distinct from UNKNOWN.
     */
    public FacePassRCAttribute() {
        hairType = FacePassHairType.INVALID;
        beardType = FacePassBeardType.INVALID;
        hatType = FacePassHatType.INVALID;
        respiratorType = FacePassRespiratorType.INVALID;
        glassesType = FacePassGlassesType.INVALID;
        skinColorType = FacePassSkinColorType.INVALID;
    }

    /**
     * Flag bits map 0x01 hair, 0x02 beard, 0x04 hat, 0x08 respirator, 0x10 glasses, 0x20 skin
     * color. A clear bit, a negative code or a code past the enum's last constant yields INVALID
     * instead of an exception. Example: flags 0x05, hairType 2, hatTpye 1 gives SHORT_HAIR and
     * SAFETY_HELMET, and the other four stay INVALID.
     */
    public FacePassRCAttribute(int flags, int hairType, int beardType, int hatTpye, int respiratorType, int glassesType, int skinColorType) {
        this.hairType = ((flags & 0x01) != 0 
            && hairType >= 0 
            && hairType < FacePassHairType.values().length) ? FacePassHairType.values()[hairType] : FacePassHairType.INVALID;
        this.beardType = ((flags & 0x02) != 0 
            && beardType >= 0 
            && beardType < FacePassBeardType.values().length) ? FacePassBeardType.values()[beardType] : FacePassBeardType.INVALID;
        this.hatType = ((flags & 0x04) != 0 
            && hatTpye >= 0 
            && hatTpye < FacePassHatType.values().length) ? FacePassHatType.values()[hatTpye] : FacePassHatType.INVALID;
        this.respiratorType = ((flags & 0x08) != 0 
            && respiratorType >= 0 
            && respiratorType < FacePassRespiratorType.values().length) ? FacePassRespiratorType.values()[respiratorType] : FacePassRespiratorType.INVALID;
        this.glassesType = ((flags & 0x10) != 0 
            && glassesType >= 0 
            && glassesType < FacePassGlassesType.values().length) ? FacePassGlassesType.values()[glassesType] : FacePassGlassesType.INVALID;
        this.skinColorType = ((flags & 0x20) != 0 
            && skinColorType >= 0 
            && skinColorType < FacePassSkinColorType.values().length) ? FacePassSkinColorType.values()[skinColorType] : FacePassSkinColorType.INVALID;
    }
}
