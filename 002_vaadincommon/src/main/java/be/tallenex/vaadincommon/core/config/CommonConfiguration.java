package be.tallenex.vaadincommon.core.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

/**
 * Switches on the scheduled jobs ({@code @Scheduled}), asynchronous methods ({@code @Async}) and
 * caches ({@code @Cacheable}, e.g. "configOptions") of the library, and declares the beans they
 * and the services need: the "asyncExecutor" that {@code @Async("asyncExecutor")} names and the
 * RestTemplate of the VIES check.
 */
@Configuration
@EnableScheduling
@EnableAsync
@EnableCaching
public class CommonConfiguration {

    /**
     * Runs the asynchronous mails. Four threads; further tasks wait in the queue.
     */
    @Bean(name = "asyncExecutor")
    public ThreadPoolTaskExecutor asyncExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setThreadNamePrefix("async-");
        return executor;
    }

    @Bean
    @ConditionalOnMissingBean(RestTemplate.class)
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
