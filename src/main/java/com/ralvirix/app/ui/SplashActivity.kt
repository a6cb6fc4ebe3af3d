/*
 * Runs the app's startup checks in a main-thread coroutine, then opens one of two screens or
 * closes the app. onCreate binds the views, gets the logger and creates the scope, and then
 * initializeApp builds StorageManager off the main thread. It then reads whether a key pair and a
 * device UUID exist and branches on the result. When both exist, it checks disk space and opens
 * MainActivity. Otherwise it generates a missing key pair and opens DeviceRegistrationActivity. A
 * failed key or preference read, or an exception whose text matches a crypto pattern, goes through
 * handleCryptoBreakAndGoToRegistration, which resets state and opens registration.
 */
package com.ralvirix.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ralvirix.app.R
import com.ralvirix.app.core.CcamKeyManager
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.core.CryptoStateReset
import com.ralvirix.app.core.DiskSpaceChecker
import com.ralvirix.app.core.Logger
import com.ralvirix.app.core.StorageManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {
    
    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView
    lateinit var logger: Logger
    /**
     * The scope is created in onCreate with its own Job on the main dispatcher, and onDestroy
     * cancels it, so it must be assigned before initializeApp runs.
     */
    private lateinit var coroutineScope: CoroutineScope
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        // UI
        progressBar = findViewById(R.id.progressBar)
        tvStatus = findViewById(R.id.tvStatus)
        
        // Logger
        logger = Logger.getInstance()
        
        // Coroutine scope для инициализации
        coroutineScope = CoroutineScope(Dispatchers.Main + Job())
        
        // Запуск инициализации
        initializeApp()
    }
    
    private fun initializeApp() {
        // The coroutine runs on Main, so updateStatus can set tvStatus directly; only the
        // StorageManager construction moves to Dispatchers.Default.
        coroutineScope.launch {
            try {
                // Этап 1: Логирование
                updateStatus("🔍 Этап 1/4: Инициализирую логирование...")
                logger.info("SplashActivity", "🚀 Запуск приложения CCAM")
                
                // Инициализация StorageManager
                withContext(Dispatchers.Default) {
                    // The instance is built only for the effect of its constructor and the result
                    // is discarded. If the constructor throws, the exception reaches the outer
                    // catch rather than the per-read handlers below.
                    StorageManager(this@SplashActivity)
                    logger.info("SplashActivity", "✅ StorageManager инициализирован")
                }
                
                // Этап 2+3: Быстрая проверка регистрации устройства
                updateStatus("🔐 Этап 2/4: Проверяю регистрацию...")
                logger.info("SplashActivity", "🔐 Проверяю RSA ключи и device_uuid...")

                val keyManager = CcamKeyManager()
                // Each of the three reads is wrapped on its own, so any exception from them,
                // whatever its message, counts as a crypto break: state is reset, registration
                // opens, and the coroutine returns before the later checks.
                val preferences = try {
                    CcamPreferences(this@SplashActivity)
                } catch (e: Exception) {
                    handleCryptoBreakAndGoToRegistration(e)
                    return@launch
                }
                val rsaExists = try {
                    keyManager.hasKeyPair()
                } catch (e: Exception) {
                    handleCryptoBreakAndGoToRegistration(e)
                    return@launch
                }
                val regExists = try {
                    preferences.hasDeviceUuid()
                } catch (e: Exception) {
                    handleCryptoBreakAndGoToRegistration(e)
                    return@launch
                }

                logger.info("SplashActivity", "RSA ключи: ${if (rsaExists) "✅" else "❌"}")
                logger.info("SplashActivity", "Device UUID: ${if (regExists) "✅" else "❌"}")

                // Registration is skipped only when both flags are true. For example, a present
                // key with a missing UUID takes the else branch, which keeps the key and opens
                // registration.
                if (rsaExists && regExists) {
                    // Регистрация уже выполнена — пропускаем регистрацию
                    logger.info("SplashActivity", "✅ Регистрация ГОТОВА! Пропускаю регистрацию...")
                    updateStatus("🔐 Этап 2/4: ✅ Регистрация готова")

                    // Быстрая проверка диска минимально достаточного объёма
                    updateStatus("💾 Этап 3/4: Проверяю свободное место...")
                    logger.info("SplashActivity", "💾 Проверяю дисковое пространство...")
                    val diskChecker = DiskSpaceChecker(this@SplashActivity)
                    // If this check fails, finishAffinity closes every activity in the task after
                    // the toast, so the app exits instead of moving on.
                    if (!diskChecker.hasEnoughSpaceForInit()) {
                        val errorMsg = "Недостаточно свободного места. Требуется минимум 120 МБ."
                        logger.error("SplashActivity", "❌ $errorMsg")
                        updateStatus("❌ $errorMsg")
                        Toast.makeText(this@SplashActivity, errorMsg, Toast.LENGTH_LONG).show()
                        finishAffinity()
                        return@launch
                    } else {
                        logger.info("SplashActivity", "✅ Дискового места достаточно")
                        updateStatus("💾 Этап 3/4: ✅ OK")
                    }

                    // Сразу переходим
                    updateStatus("✅ Этап 4/4: Переход в MainActivity...")
                    logger.info("SplashActivity", "✅ ВСЕ ПРОВЕРКИ ПРОЙДЕНЫ!")
                    logger.info("SplashActivity", "➡️ Переход в MainActivity...")

                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    startActivity(intent)
                    // Finishing removes the splash from the back stack, so pressing Back in
                    // MainActivity does not return here.
                    finish()
                } else {
                    // Регистрация не готова — стандартный поток инициализации
                    logger.info("SplashActivity", "❌ Регистрация НЕ готова! Генерирую ключи...")

                    // Если нет RSA ключа — регенерируем
                    if (!rsaExists) {
                        updateStatus("🔐 Этап 2/4: Генерирую RSA ключ...")
                        // Exceptions from generateKeyPair become false, so a throw and a false
                        // result take the same reset path, and both carry the generic message
                        // built below.
                        val rsaResult = try {
                            keyManager.generateKeyPair()
                        } catch (e: Exception) { false }

                        if (!rsaResult) {
                            handleCryptoBreakAndGoToRegistration(Exception("Не удалось сгенерировать RSA ключ"))
                            return@launch
                        }
                        logger.info("SplashActivity", "✅ RSA ключ сгенерирован")
                    }

                    // Идём на регистрацию
                    updateStatus("🔐 Этап 2/4: ✅ Переход на регистрацию...")
                    // This branch opens registration without a disk-space check, including the
                    // case where the key pair already existed and only the UUID was missing.
                    goToRegistration()
                }
                
            } catch (e: Exception) {
                // A screen destroyed midway cancels its start; that is no init error
                if (e is CancellationException) throw e
                // Централизованная обработка crypto-срывов
                if (tryHandleCryptoError(e)) return@launch
                logger.error("SplashActivity", "❌ Ошибка инициализации: ${e.message}", e)
                updateStatus("❌ Ошибка: ${e.message}")
                Toast.makeText(this@SplashActivity, 
                    "❌ Ошибка инициализации: ${e.message}", 
                    Toast.LENGTH_LONG).show()
                
                // Закрыть приложение
                finishAffinity()
            }
        }
    }

    // Распознаём типовые crypto/prefs ошибки и запускаем авто-ремонт
    private fun tryHandleCryptoError(e: Exception): Boolean {
        // Joins the exception's message and its direct cause's message, with null counted as
        // empty; deeper causes are not checked. For example, a null message with the cause
        // "AEADBadTagException: x" gives " AEADBadTagException: x", which matches the first
        // pattern.
        val msg = (e.message ?: "") + " " + (e.cause?.message ?: "")
        val isCryptoBreak = msg.contains("AEADBadTagException", ignoreCase = true) ||
                msg.contains("Signature/MAC verification failed", ignoreCase = true) ||
                msg.contains("KeyStoreException", ignoreCase = true) ||
                msg.contains("EncryptedSharedPreferences", ignoreCase = true)
        if (isCryptoBreak) {
            handleCryptoBreakAndGoToRegistration(e)
        }
        // A true result means the reset and navigation have already run, so the caller must return
        // at once.
        return isCryptoBreak
    }

    // Сброс состояния безопасности и переход к регистрации
    private fun handleCryptoBreakAndGoToRegistration(e: Exception) {
        logger.error("SplashActivity", "🔁 Крипто/Prefs сломались -> сбрасываю и запускаю регистрацию: ${e.message}", e)
        updateStatus("🔁 Сброс и повторная регистрация устройства...")
        // The reset runs before the toast and navigation, so the registration screen starts after
        // state is reset.
        CryptoStateReset.resetAndForceReregister(this)
        Toast.makeText(this, "Данные безопасности повреждены. Запускаю повторную регистрацию устройства.", Toast.LENGTH_LONG).show()
        goToRegistration()
    }

    private fun goToRegistration() {
        val intent = Intent(this, DeviceRegistrationActivity::class.java)
        // CLEAR_TOP clears the activities above registration if it is already in the task, and
        // finish then removes the splash itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }
    
    private fun updateStatus(message: String) {
        tvStatus.text = message
        logger.info("SplashActivity", message)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the init coroutine if it is still running; the outer catch rethrows
        // CancellationException, so a destroyed screen shows no error and does not call
        // finishAffinity.
        coroutineScope.cancel()
    }
}
