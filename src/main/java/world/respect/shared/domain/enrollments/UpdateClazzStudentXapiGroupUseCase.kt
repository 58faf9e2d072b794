package world.respect.shared.domain.enrollments

import world.respect.datalayer.*

class UpdateClazzStudentXapiGroupUseCase(
    dataSource: SchoolDataSource,
    accountPrincipalId: String,
    accountSchoolUrl: String,
)
