package com.obtera.sandi.search.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.LanguageModelService;
import com.obtera.sandi.search.model.TranslateResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Translates texts between the languages accepted by SANDI. The actual
 * translation is done by the configured service that uses a Language Model, see
 * {@link LanguageModelService}. The most recent translations are cached.
 */
@Service
public class TranslationService {

  /**
   * Constants
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TranslationService.class);
  private static final Map<String, String> LANGUAGES = new LinkedHashMap<>();

  /** Number of characters after which a new batch is started. */
  static final int BATCH_CHARS = 3000;
  static {
    LANGUAGES.put("en", "English");
    LANGUAGES.put("ru", "Russian");
    LANGUAGES.put("fr", "French");
    LANGUAGES.put("de", "German");
    LANGUAGES.put("it", "Italian");
    LANGUAGES.put("es", "Spanish");
  }

  /**
   * Instance variables
   */
  @Value("${sandi.service.trn.url:}")
  private String trnUrl;
  @Value("${sandi.service.trn.timeout:120}")
  private int trnTimeout = 120;
  @Value("${sandi.service.trn.texts.max:200}")
  private int textsMax = 200;
  @Value("${sandi.service.trn.chars.max:60000}")
  private int charsMax = 60000;
  @Value("${sandi.service.cache.max:1000}")
  private int cacheMax = 1000;

  @Autowired
  private LanguageModelService languageModelService;

  /** Access ordered map of the last {@code cacheMax} translations. */
  private final Map<String, String> cache = Collections
      .synchronizedMap(new LinkedHashMap<String, String>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
          return size() > cacheMax;
        }
      });

  /**
   * Checks the translation parameters. Returns the error message if they are
   * not acceptable or {@code null} if they are.
   *
   * @param from the language to translate from.
   * @param to the language to translate to.
   * @param texts the texts to translate.
   *
   * @return the error message or {@code null}.
   */
  public String check(final String from, final String to, final List<String> texts) {
    if (!LANGUAGES.containsKey(from) || !LANGUAGES.containsKey(to)) {
      return "Languages must be one of " + LANGUAGES.keySet();
    }
    if (texts == null) {
      return "Texts are required";
    }
    if (texts.size() > this.textsMax) {
      return "At most " + this.textsMax + " texts can be translated at once";
    }
    long chars = 0;
    for (String text : texts) {
      chars += text != null ? text.length() : 0;
    }
    if (chars > this.charsMax) {
      return "At most " + this.charsMax + " characters can be translated at once";
    }
    return null;
  }

  /**
   * Translates the {@code texts} from the {@code from} to the {@code to}
   * language.
   *
   * @param requestId the identifier of the request.
   * @param client the {@link Client} that wants the translation.
   * @param from the language to translate from.
   * @param to the language to translate to.
   * @param texts the texts to translate.
   *
   * @return the {@link TranslateResponse} with the translations, which might
   * include some untranslated original texts.
   */
  public TranslateResponse translate(final String requestId, final Client client, final String from, final String to,
      final List<String> texts) {
    TranslateResponse response = new TranslateResponse(requestId, "SUCCESS", "");
    List<String> translated = new ArrayList<>(texts);
    List<Integer> pending = new ArrayList<>();
    for (int i = 0; i < texts.size(); i++) {
      String text = texts.get(i);
      if (from.equals(to) || !hasLetters(text)) {
        continue;
      }
      String cached = this.cache.get(key(from, to, text));
      if (cached != null) {
        translated.set(i, cached);
      }
      else {
        pending.add(i);
      }
    }
    LOGGER.debug("[{}] Translating {} of {} texts from {} to {}", requestId, pending.size(), texts.size(), from, to);
    // Group the texts into batches of about BATCH_CHARS characters.
    List<Integer> batch = new ArrayList<>();
    int chars = 0;
    for (int index : pending) {
      int length = texts.get(index).length();
      if (!batch.isEmpty() && chars + length > BATCH_CHARS) {
        translateBatch(requestId, client, from, to, texts, batch, translated, response.getFailed());
        batch.clear();
        chars = 0;
      }
      batch.add(index);
      chars += length;
    }
    if (!batch.isEmpty()) {
      translateBatch(requestId, client, from, to, texts, batch, translated, response.getFailed());
    }
    Collections.sort(response.getFailed());
    response.setTexts(translated);
    if (!response.getFailed().isEmpty()) {
      response.setMessage(response.getFailed().size() + " texts could not be translated");
      LOGGER.warn("[{}] {} of {} texts not translated from {} to {}", requestId, response.getFailed().size(),
          texts.size(), from, to);
    }
    return response;
  }

  /**
   * If all the {@code texts} could not be translated by one request, they are
   * translated one by one.
   */
  private void translateBatch(String requestId, Client client, String from, String to, List<String> texts,
      List<Integer> batch, List<String> translated, List<Integer> failed) {
    if (batch.size() > 1) {
      JSONArray array = new JSONArray();
      int chars = 0;
      for (int index : batch) {
        array.put(texts.get(index));
        chars += texts.get(index).length();
      }
      String task = "Translate each text of the JSON array below from " + LANGUAGES.get(from) + " to " +
          LANGUAGES.get(to) + ". " + rules(to) + "Return ONLY a JSON array of " + batch.size() +
          " strings: the translations, in the same order.\n\nTexts:\n" + array;
      try {
        JSONArray result = LanguageModelService
            .extractJsonArray(this.languageModelService.runTask(client, this.trnUrl, task, maxTokens(chars), 0.1,
                this.trnTimeout));
        if (result != null && result.length() == batch.size()) {
          List<String> values = new ArrayList<>();
          for (int i = 0; i < result.length(); i++) {
            Object value = result.get(i);
            if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
              break;
            }
            values.add(((String) value).trim());
          }
          if (values.size() == batch.size()) {
            for (int i = 0; i < batch.size(); i++) {
              put(from, to, texts.get(batch.get(i)), values.get(i), batch.get(i), translated);
            }
            return;
          }
        }
        LOGGER.debug("[{}] Translation of {} texts did not come back whole, translating one at a time", requestId,
            batch.size());
      } catch (IOException e) {
        LOGGER.warn("[{}] Translation of {} texts failed, translating one at a time: {}", requestId, batch.size(),
            e.getMessage());
      }
    }
    for (int index : batch) {
      String text = texts.get(index);
      String task = "Translate the text below from " + LANGUAGES.get(from) + " to " + LANGUAGES.get(to) + ". " +
          rules(to) + "Return ONLY the translation.\n\nText:\n" + text;
      try {
        String value = LanguageModelService.cleanLines(this.languageModelService
            .runTask(client, this.trnUrl, task, maxTokens(text.length()), 0.1, this.trnTimeout));
        if (!value.isEmpty()) {
          put(from, to, text, value, index, translated);
          continue;
        }
      } catch (IOException e) {
        LOGGER.warn("[{}] Translation of a text failed: {}", requestId, e.getMessage());
      }
      failed.add(index);
    }
  }

  /**
   * The rules added to every translation task.
   */
  private static String rules(String to) {
    return "Write names of people, places and organizations as they are usually written in " + LANGUAGES.get(to) +
        ". Keep numbers, dates, URLs, e-mail addresses, source markers such as [S1], quotes, line breaks and the + " +
        "and - signs in front of words. Do not add, drop, explain or answer anything. ";
  }

  private static int maxTokens(int chars) {
    return Math.max(256, chars + 100);
  }

  /**
   * Stores the translation in the cache and in the results.
   */
  private void put(String from, String to, String text, String value, int index, List<String> translated) {
    translated.set(index, value);
    this.cache.put(key(from, to, text), value);
  }

  private static String key(String from, String to, String text) {
    return from + "|" + to + "|" + text;
  }

  /**
   * Checks if the {@code text} has to be translated at all. Texts with no
   * letters in them (only numbers or symbols) are returned as they are.
   */
  private static boolean hasLetters(String text) {
    if (text == null) {
      return false;
    }
    for (int i = 0; i < text.length(); i++) {
      if (Character.isLetter(text.charAt(i))) {
        return true;
      }
    }
    return false;
  }
}
