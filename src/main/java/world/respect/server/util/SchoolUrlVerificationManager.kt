/*
 * Declares SchoolUrlVerificationManager with no members; VerifySchoolUrlPointsToThisServerUseCase
 * takes one in its constructor.
 */
package world.respect.server.util

class SchoolUrlVerificationManager
