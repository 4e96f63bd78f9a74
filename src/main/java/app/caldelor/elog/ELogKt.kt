@file:JvmName("ELogKt")

package app.caldelor.elog

/**
 * 14 animals by 11 adjectives give 154 word codes, so repeats are likely across many logs.
 */
internal val ANIMALS = arrayOf("Alpaca", "Badger", "Crane", "Dolphin", "Goose", "Hawk", "Jackal", "Koala", "Lizard", "Monkey", "Newt", "Owl", "Pug", "Wolf")
internal val ADJECTIVES = arrayOf("Intrepid", "Speedy", "Minty", "Chilly", "Smooth", "Raspy", "Giant", "Exhausted", "Splendid", "Helpful", "Determined")
