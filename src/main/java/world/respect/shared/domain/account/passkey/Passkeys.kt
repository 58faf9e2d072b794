/*
 * Declares passkey types with constructor dependencies and no members. Lookups and revocation take
 * the school database and a string hasher; provider info takes JSON and an AAGUID loader; sign-in
 * verification also takes a user-handle decoder.
 */
package world.respect.shared.domain.account.passkey

import kotlinx.serialization.json.*
import world.respect.credentials.passkey.request.*
import world.respect.datalayer.db.*
import world.respect.libxxhash.*

class DecodeUserHandleUseCaseImpl : DecodeUserHandleUseCase

interface GetActivePersonPasskeysUseCase

class GetActivePersonPasskeysDbImpl(db: RespectSchoolDatabase, xxStringHasher: XXStringHasher) :
    GetActivePersonPasskeysUseCase

class GetPasskeyProviderInfoUseCaseImpl(json: Json, loadAaguidJsonUseCase: LoadAaguidJsonUseCase) :
    GetPasskeyProviderInfoUseCase

interface LoadAaguidJsonUseCase

class LoadAaguidJsonUseCaseJvm(json: Json) : LoadAaguidJsonUseCase

interface RevokePasskeyUseCase

class RevokePersonPasskeyUseCaseDbImpl(db: RespectSchoolDatabase, xxStringHasher: XXStringHasher) :
    RevokePasskeyUseCase

class VerifySignInWithPasskeyUseCase(
    db: RespectSchoolDatabase,
    xxStringHasher: XXStringHasher,
    decodeUserHandleUseCase: DecodeUserHandleUseCase,
)
