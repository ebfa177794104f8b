package ai.zallavel.core.household

import ai.zallavel.core.net.Tier

/** The kinds of server capability a screen can sit behind. */
enum class TierCapability {
    IPhoneCompanion,
    PushNotifications,
    FolderWatcher,
    AudioLanguageDetection,
    CuratedLists,
    MemberAgeRatings,
    HouseholdInvites,
    RequestLimits,
    ;

    /** The lowest tier whose household this feature is part of. */
    val lowestTier: Tier
        get() = Tier.entries.firstOrNull { it.includes(this) }
            ?: Tier.Personal

    /** The message naming the plan this feature comes with. */
    val upgradeMessage: String
        get() {
            // lowestTier falls back to Personal when no tier includes this feature, so the phrase
            // is always defined.
            val phrase = lowestTier.planPhrase
            // The when is exhaustive with no else branch, so adding an entry fails to compile
            // until every message covers it.
            return when (this) {
                IPhoneCompanion ->
                    "Requests from your iPhone come with the $phrase."
                PushNotifications ->
                    "Push when a release lands comes with the $phrase."
                FolderWatcher ->
                    "The folder watcher comes with the $phrase."
                AudioLanguageDetection ->
                    "AI audio language detection comes with the $phrase."
                CuratedLists ->
                    "Lists that refresh every night come with the $phrase."
                MemberAgeRatings ->
                    "Age ratings for each member come with the $phrase."
                HouseholdInvites ->
                    "Invite codes and extra users come with the $phrase."
                RequestLimits ->
                    "Request limits for each member come with the $phrase."
            }
        }

    /** A short line describing the feature to a household member, or null where there is none. */
    val memberLine: String?
        get() = when (this) {
            IPhoneCompanion ->
                "Request movies and shows from your iPhone"
            PushNotifications ->
                "A notification when your request is ready to watch"
            CuratedLists ->
                "Your own lists that request new matching titles every night"
            // Only the member-facing features get a line; listing the rest explicitly keeps the
            // when exhaustive.
            FolderWatcher,
            AudioLanguageDetection,
            MemberAgeRatings,
            HouseholdInvites,
            RequestLimits -> null
        }

    /** The heading of the gate shown in place of an unbought feature. */
    val gateTitle: String
        get() {
            // Same plan phrase as upgradeMessage, so the gate heading and the upgrade text always
            // name the same tier.
            val phrase = lowestTier.planPhrase
            return when (this) {
                IPhoneCompanion -> "iPhone requests come with the $phrase"
                PushNotifications -> "Push notifications come with the $phrase"
                FolderWatcher -> "The folder watcher comes with the $phrase"
                AudioLanguageDetection -> "Audio language detection comes with the $phrase"
                CuratedLists -> "Lists come with the $phrase"
                MemberAgeRatings -> "Age ratings come with the $phrase"
                HouseholdInvites -> "Invites come with the $phrase"
                RequestLimits -> "Request limits come with the $phrase"
            }
        }

    /** What the feature does. */
    val gateBody: String
        get() = when (this) {
            IPhoneCompanion -> "Request a movie or show from your iPhone, wherever you are."
            PushNotifications -> "Your iPhone tells you the moment a release lands."
            FolderWatcher -> "Files you drop in a watched folder are imported and renamed."
            AudioLanguageDetection -> "Tracks with no language tag are listened to and labelled."
            CuratedLists -> "Set the rules once. Each night the list adds what is new and requests it."
            MemberAgeRatings -> "Each member sees only what their age rating allows."
            HouseholdInvites -> "Invite the household in with a code, and add seats as it grows."
            RequestLimits -> "Set how many requests each member can make a day."
        }

    /** The note telling a household member who chooses the household's plan. */
    fun gateMemberNote(ownerName: String?): String {
        // With a name the sentence reads "Sam chooses the household's plan"; with null it falls
        // back to the generic owner.
        val who = ownerName?.plus(" chooses") ?: "Your household owner chooses"
        return "$who the household's plan. Ask them about ${lowestTier.shortName}."
    }

    /** What a household member reads once the plan has ended. */
    fun gateEndedMemberNote(ownerName: String?): String {
        // The fallback is lower case because it sits mid-sentence after "Ask".
        val who = ownerName ?: "your household owner"
        return "Your household's plan has ended. Ask $who about ${lowestTier.shortName}."
    }

    /** An example title and description shown on the gate. Null where there is none. */
    val gateSample: Pair<String, String>?
        get() = when (this) {
            // Only CuratedLists has a sample; the pair is title first, description second.
            CuratedLists -> "For example: Action and adventure" to "Movies in English from the last six months."
            IPhoneCompanion,
            PushNotifications,
            FolderWatcher,
            AudioLanguageDetection,
            MemberAgeRatings,
            HouseholdInvites,
            RequestLimits -> null
        }
}

/**
 * Whether this plan includes [capability]. Read off the plan's own flags; Free has none, so it
 * includes nothing. The per-member household controls come with the Household plan, and the
 * device-side features with any paid plan.
 */
fun Tier.includes(capability: TierCapability): Boolean = when (capability) {
    TierCapability.PushNotifications -> includesPush
    TierCapability.CuratedLists -> includesLists
    TierCapability.IPhoneCompanion -> includesRequests
    TierCapability.HouseholdInvites -> includesInvites
    TierCapability.MemberAgeRatings, TierCapability.RequestLimits -> this == Tier.Household
    TierCapability.FolderWatcher, TierCapability.AudioLanguageDetection -> this != Tier.Free
}
