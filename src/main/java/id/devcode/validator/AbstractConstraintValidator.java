package id.devcode.validator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.lang.annotation.Annotation;

/**
 * Keeps the annotation given to {@link #initialize} and hands it to {@link #validate} with each
 * value.
 */
public abstract class AbstractConstraintValidator<A extends Annotation, T> implements ConstraintValidator<A, T> {

    private A annotation;

    @Override
    public void initialize(A constraintAnnotation) {
        this.annotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(T value, ConstraintValidatorContext context) {
        return validate(value, annotation, context);
    }

    protected abstract boolean validate(T value, A annotation, ConstraintValidatorContext context);
}
