/*
 * Runs device registration in one coroutine, started by a button tap. It makes sure an RSA key
 * pair exists, sends a registration through RegistrationClient, and stores the returned device
 * UUID and server public key PEM in CcamPreferences. It then opens MainActivity and finishes. Each
 * step overwrites the status text. Any exception in any step is caught, logged and shown, and the
 * button is re-enabled so the user can retry. The coroutine scope runs on the main dispatcher and
 * is cancelled in onDestroy.
 */
package com.ralvirix.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ralvirix.app.R
import com.ralvirix.app.core.CcamKeyManager
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.core.DeviceInfoExtractor
import com.ralvirix.app.core.Logger
import com.ralvirix.app.core.RegistrationClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DeviceRegistrationActivity : AppCompatActivity() {
    
    private lateinit var tvStatus: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnRegister: Button
    private lateinit var logger: Logger
    /**
     * Created in onCreate with its own Job rather than taken from the lifecycle, so onDestroy must
     * cancel it to stop a registration still in flight.
     */
    private lateinit var coroutineScope: CoroutineScope
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_registration)
        
        tvStatus = findViewById(R.id.tvStatus)
        progressBar = findViewById(R.id.progressBar)
        btnRegister = findViewById(R.id.btnRegister)
        
        logger = Logger.getInstance()
        // The Main dispatcher lets updateStatus, Toast and startActivity touch the UI directly
        // inside launch without switching threads.
        coroutineScope = CoroutineScope(Dispatchers.Main + Job())
        
        btnRegister.setOnClickListener {
            performRegistration()
        }
        
        updateStatus("🔐 Готов к регистрации. Нажмите кнопку.")
    }
    
    private fun performRegistration() {
        // Disabled before launching so repeated taps cannot start parallel registrations. Only the
        // catch branch enables it again, because on success the activity finishes.
        btnRegister.isEnabled = false
        
        coroutineScope.launch {
            try {
                // updateStatus replaces the whole text rather than appending, so this heading is
                // overwritten at once by the step 1 message.
                updateStatus("📋 ШАГИ РЕГИСТРАЦИИ:\n")
                
                // ===== ШАГ 1: Проверяю RSA ключи =====
                updateStatus("1️⃣ Проверяю RSA ключи...")
                val keyManager = CcamKeyManager()
                
                // An existing key pair is reused. Generation happens only when none is found, and
                // a false result is turned into an exception so it takes the same error path as
                // every other step.
                if (!keyManager.hasKeyPair()) {
                    updateStatus("1️⃣ RSA ключей нет — генерирую...")
                    logger.info("DeviceRegistrationActivity", "RSA ключей нет -> генерирую")
                    
                    val generated = keyManager.generateKeyPair()
                    if (!generated) {
                        throw Exception("Не удалось сгенерировать RSA ключи")
                    }
                    logger.info("DeviceRegistrationActivity", "✅ RSA ключи сгенерированы")
                } else {
                    logger.info("DeviceRegistrationActivity", "✅ RSA ключи найдены")
                }
                
                // ===== ШАГ 2: Собираю device_info =====
                updateStatus("2️⃣ Собираю device_info...")
                // Only constructed here; it is handed to registerDevice together with the key
                // manager.
                val deviceInfoExtractor = DeviceInfoExtractor(this@DeviceRegistrationActivity)
                logger.info("DeviceRegistrationActivity", "✅ Device info собран")
                
                // ===== ШАГ 3: Отправляю регистрацию на Backend =====
                updateStatus("3️⃣ Отправляю регистрацию на Backend...")
                val registrationClient = RegistrationClient(this@DeviceRegistrationActivity)
                val registrationResult = registrationClient.registerDevice(keyManager, deviceInfoExtractor)
                // The result is a Pair whose first value is the device UUID and whose second is
                // the server public key PEM, saved in that order below.
                val deviceUuid = registrationResult.first
                val serverPublicKeyPem = registrationResult.second
                logger.info("DeviceRegistrationActivity", "✅ Backend вернул ответ")
                
                // ===== ШАГ 4: Получил device_uuid и server_public_key =====
                updateStatus("✅ Backend вернул device_uuid и server_public_key")
                
                // ===== ШАГ 5: Сохранил локально (EncryptedSharedPreferences) =====
                updateStatus("4️⃣ Сохраняю локально (EncryptedSharedPreferences)...")
                val prefs = CcamPreferences(this@DeviceRegistrationActivity)
                // Nothing is saved unless registerDevice returned normally, so a failed attempt
                // leaves the preferences untouched.
                prefs.saveDeviceUuid(deviceUuid)
                prefs.saveServerPublicKeyPem(serverPublicKeyPem)
                logger.info("DeviceRegistrationActivity", "✅ Локально сохранены deviceUuid + serverPublicKeyPem")
                
                // ===== РЕГИСТРАЦИЯ ЗАВЕРШЕНА =====
                updateStatus("✅ РЕГИСТРАЦИЯ УСПЕШНА!\n\n" +
                            "Device UUID:\n$deviceUuid\n\n" +
                            "Переход в MainActivity...")
                
                Toast.makeText(this@DeviceRegistrationActivity, "✅ Регистрация успешна!", Toast.LENGTH_SHORT).show()
                
                // Переход в главное окно
                val intent = Intent(this@DeviceRegistrationActivity, MainActivity::class.java)
                startActivity(intent)
                // Finishing removes this screen from the back stack, so Back from MainActivity
                // does not return here.
                finish()
                
            } catch (e: Exception) {
                // A null exception message is interpolated as the text "null" in the log, the
                // status and the toast.
                logger.error("DeviceRegistrationActivity", "❌ Ошибка регистрации: ${e.message}", e)
                updateStatus("❌ ОШИБКА:\n${e.message}\n\nПопробуйте еще раз.")
                Toast.makeText(this@DeviceRegistrationActivity, "❌ Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
                btnRegister.isEnabled = true
            }
        }
    }
    
    private fun updateStatus(message: String) {
        tvStatus.text = message
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope cancels the launched registration coroutine after the activity is
        // destroyed.
        coroutineScope.cancel()
    }
}
