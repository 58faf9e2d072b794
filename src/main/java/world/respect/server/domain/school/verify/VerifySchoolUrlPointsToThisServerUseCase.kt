package world.respect.server.domain.school.verify

import io.ktor.client.*
import world.respect.server.util.*

class VerifySchoolUrlPointsToThisServerUseCase(
    schoolUrlVerificationManager: SchoolUrlVerificationManager,
    httpClient: HttpClient,
)
