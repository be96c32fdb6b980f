/*
 * Two matrix layouts, old and new, named in Russian. toString returns the name, and fromTypeName
 * maps that text back to its constant.
 */
package info.jalralor.bankservice.web.petrol

enum class PetrolMatrixType(val typeName: String) {
    OLD("Старая"),
    NEW("Новая")
    ;

    override fun toString(): String {
        return typeName
    }

    companion object {
        /**
         * Needs the exact display name and returns null for any other text.
         */
        fun fromTypeName(typeName: String): PetrolMatrixType? {
            for (type in values()) {
                if (type.typeName == typeName) {
                    return type
                }
            }

            return null
        }
    }

}
