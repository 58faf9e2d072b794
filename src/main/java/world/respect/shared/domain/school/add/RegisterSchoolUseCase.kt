/*
 * Declares an empty contract that RegisterSchoolUseCaseImpl implements.
 */
package world.respect.shared.domain.school.add

interface RegisterSchoolUseCase
