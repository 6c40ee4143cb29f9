/*
 * Wraps each JavaMailSender bean, once it is initialised, in a proxy carrying MailInterceptAdvice
 * unless the runtime is production. The environment and mail properties are read straight from the
 * Spring Environment, so the check works while beans are still being created. Startup fails on an
 * unknown intercept mode, or on REDIRECT without an intercept address.
 */
package be.tallenex.vaadincommon.core.environment;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.env.Environment;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

/**
 * Wraps every {@link JavaMailSender} bean in a proxy that redirects or discards outgoing e-mail outside production.
 * Done through a {@link BeanPostProcessor} instead of hard-coded bean names so intercepting is independent of how mail
 * senders happen to be defined.
 */
@Component
public class MailInterceptorBeanPostProcessor implements BeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MailInterceptorBeanPostProcessor.class);

    private final Environment environment;

    public MailInterceptorBeanPostProcessor(Environment environment) {
        this.environment = environment;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Non-mail beans and senders that already carry the advice are returned unchanged, so a
        // sender is never wrapped twice.
        if (!(bean instanceof JavaMailSender) || isAlreadyIntercepted(bean)) {
            return bean;
        }

        // A missing property becomes an empty string, which is not PRODUCTION, so the sender is
        // intercepted; "production" in any case counts as production.
        String env = environment.getProperty("application.environment", "").trim().toUpperCase(Locale.ROOT);
        if (ApplicationEnvironment.PRODUCTION.name().equals(env)) {
            return bean;
        }

        // parse maps a blank or absent mode to REDIRECT and throws IllegalStateException on any
        // other unknown value.
        MailInterceptMode mode = MailInterceptMode.parse(environment.getProperty("application.mail.intercept-mode"));
        String interceptAddress = environment.getProperty("application.mail.intercept-address", "").trim();

        if (mode == MailInterceptMode.REDIRECT && interceptAddress.isEmpty()) {
            throw new IllegalStateException("Property 'application.mail.intercept-address' is required when "
                    + "'application.environment' is not PRODUCTION and mail is configured (bean '" + beanName + "'). "
                    + "All outgoing mail outside production is redirected to this address (or set application.mail.intercept-mode=DISCARD).");
        }

        if (mode == MailInterceptMode.DISCARD) {
            logger.warn("Non-production environment '{}': all outgoing e-mail is discarded (logged, not sent)", env);
        } else {
            logger.warn("Non-production environment '{}': all outgoing e-mail is redirected to {}", env, interceptAddress);
        }

        ProxyFactory proxyFactory = new ProxyFactory(bean);
        // The proxy subclasses the bean's concrete class, so injection points typed with the
        // implementation class still accept it.
        proxyFactory.setProxyTargetClass(true);
        proxyFactory.addAdvice(new MailInterceptAdvice(mode, interceptAddress));
        return proxyFactory.getProxy(bean.getClass().getClassLoader());
    }

    /** Prevents wrapping the same sender twice. */
    private boolean isAlreadyIntercepted(Object bean) {
        // True only when the bean is already an AOP proxy and one of its advisors holds this
        // advice.
        return bean instanceof Advised advised
                && Arrays.stream(advised.getAdvisors())
                .anyMatch(advisor -> advisor.getAdvice() instanceof MailInterceptAdvice);
    }
}
