package app.ui;

import com.draronia.shortsmaker.core.AiClient;
import com.draronia.shortsmaker.core.ClipAiService;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/**
 * One worker of ClipAiService.askModelsRacing: asks its model list in order and returns the first
 * answer, failing when the answer does not pass the caller's acceptance rule.
 */
public final class AskTask implements Callable<String> {
    public final ClipAiService service;
    public final ArrayList<String> models;
    public final String prompt;
    public final double temperature;
    public final AtomicBoolean raceDone;
    public final Set<HttpCall> activeCalls;
    public final Predicate acceptable;
    // 0 for the first worker, 1 for the backup that starts on the rotated list.
    public final int worker;

    public AskTask(ClipAiService service, ArrayList<String> models, String prompt, double temperature,
                   AtomicBoolean raceDone, Set<HttpCall> activeCalls, Predicate acceptable, int worker) {
        this.service = service;
        this.models = models;
        this.prompt = prompt;
        this.temperature = temperature;
        this.raceDone = raceDone;
        this.activeCalls = activeCalls;
        this.acceptable = acceptable;
        this.worker = worker;
    }

    @Override
    public String call() throws Exception {
        String answer = service.callGeminiModels(models, prompt, temperature, raceDone, activeCalls);
        if (acceptable != null && !acceptable.test(answer)) {
            AppLog.addEntry("AI answer " + (worker == 0 ? "" : "from the backup request ")
                    + "was not in the expected form (" + answer.length() + " chars)", true);
            throw new AiClient.ApiException("The AI answer was incomplete. Tap Retry.");
        }
        return answer;
    }
}
