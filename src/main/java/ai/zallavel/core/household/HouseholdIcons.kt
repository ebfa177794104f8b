/*
 * Names the icons a member can choose from. DEFAULT and OWNER both appear in available, so either
 * one can be shown as the selected entry in the picker.
 */
package ai.zallavel.core.household

/**
 * The avatar icons a household member picks from.
 */
object HouseholdIcons {
    const val DEFAULT = "person.fill"

    /** The owner's icon. */
    const val OWNER = "crown.fill"

    val available: List<String> = listOf(
        "person.fill", "person.crop.circle.fill", "figure.stand", "star.fill",
        "heart.fill", "bolt.fill", "flame.fill", "leaf.fill",
        "pawprint.fill", "hare.fill", "tortoise.fill", "bird.fill",
        "fish.fill", "ant.fill", "ladybug.fill", "crown.fill",
        "trophy.fill", "medal.fill", "gamecontroller.fill", "headphones",
    )
}
