package app.caldelor.elog

/**
 * ELogIdGen
 *
 * Set as [ELog.idAutoGen] to choose how log codes are created
 */
enum class ELogIdGen {
    /**
     * Five-digit number, for example "48213".
     */
    NUMBER,
    /**
     * Adjective and animal, for example "Speedy Owl".
     */
    ANIMAL,
    /**
     * Adds a two-digit number, for example "Minty Newt 42".
     */
    ANIMAL_AND_NUMBER
}
