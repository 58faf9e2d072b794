/*
 * Credential-check contracts; the database implementation of the password check returns the
 * person's guid.
 */
package world.respect.shared.domain.account.authenticatepassword

import world.respect.shared.domain.account.gettokenanduser.*

interface AuthenticatePasswordUseCase { suspend operator fun invoke(credential: RespectPasswordCredential): String }

interface AuthenticateQrBadgeUseCase
