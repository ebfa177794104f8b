package ai.zallavel.core.net

/** What is wrong with a typed device-link code (see [AuthRepository.codeProblem]). */
enum class CodeProblem {
    /**
     * Names only; the checks that pick a case are in [AuthRepository.codeProblem].
     */
    Empty,
    WrongLength,
    InvalidCharacters,
}
