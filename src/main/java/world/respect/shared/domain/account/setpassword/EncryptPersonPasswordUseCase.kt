/*
 * Derives the stored password hash with PBKDF2 using HMAC-SHA256, with the caller's string as
 * salt.
 */
package world.respect.shared.domain.account.setpassword

import java.util.Base64
import javax.crypto.*
import javax.crypto.spec.*

interface EncryptPersonPasswordUseCase { operator fun invoke(password: String, salt: String): String }

class EncryptPersonPasswordUseCaseImpl : EncryptPersonPasswordUseCase {
    override fun invoke(password: String, salt: String): String {
        // Uses 10,000 iterations and a 256-bit key; the same password and salt always give the
        // same bytes, which is what sign-in compares.
        val keySpec = PBEKeySpec(password.toCharArray(), salt.toByteArray(), 10_000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).encoded
        // The 32 bytes encode to a 44-character Base64 string.
        return Base64.getEncoder().encodeToString(hash)
    }
}
